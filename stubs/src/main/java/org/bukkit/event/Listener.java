// Stand-in: Bukkit's Listener marker (written for this project from the plugin's calls; not the real API).
package org.bukkit.event;

public interface Listener {
}
