// Stand-in: Bukkit's ZombieHorse (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface ZombieHorse extends AbstractHorse {
}
