// Stand-in: Bukkit's ProjectileSource (written for this project from the plugin's calls; not the real API).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
