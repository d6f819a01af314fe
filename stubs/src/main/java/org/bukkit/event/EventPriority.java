// Stand-in: Bukkit's EventPriority (written for this project from the plugin's calls; not the real API).
package org.bukkit.event;

public enum EventPriority {
    LOWEST, NORMAL, HIGH, HIGHEST, MONITOR
}
