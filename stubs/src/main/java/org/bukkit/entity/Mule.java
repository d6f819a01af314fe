// Stand-in: Bukkit's Mule (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface Mule extends ChestedHorse {
}
