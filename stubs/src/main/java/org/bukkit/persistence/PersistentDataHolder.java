// Stand-in: Bukkit's PersistentDataHolder (written for this project from the plugin's calls; not the real API).
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
