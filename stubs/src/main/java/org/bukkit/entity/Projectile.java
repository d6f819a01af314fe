// Stand-in: Bukkit's Projectile (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
