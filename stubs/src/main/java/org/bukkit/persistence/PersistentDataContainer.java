// Stand-in: Bukkit's PersistentDataContainer (written for this project from the plugin's calls; not the real API).
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Null when absent; IllegalArgumentException when the stored value has another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);
}
