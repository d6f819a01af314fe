// Stand-in: Bukkit's Donkey (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface Donkey extends ChestedHorse {
}
