// Stand-in: Bukkit's Item (a dropped item stack) (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface Item extends Entity {
}
