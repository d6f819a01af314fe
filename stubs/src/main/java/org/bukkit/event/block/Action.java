// Stand-in: Bukkit's block Action (written for this project from the plugin's calls; not the real API).
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, LEFT_CLICK_AIR }
