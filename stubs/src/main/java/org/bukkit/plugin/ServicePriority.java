// Stand-in: Bukkit's ServicePriority (written for this project from the plugin's calls; not the real API).
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
