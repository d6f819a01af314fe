// Stand-in: Bukkit's BukkitTask (written for this project from the plugin's calls; not the real API).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
