// Stand-in: Bukkit's Cancellable (written for this project from the plugin's calls; not the real API).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
