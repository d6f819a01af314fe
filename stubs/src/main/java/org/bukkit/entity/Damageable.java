// Stand-in: Bukkit's Damageable (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface Damageable extends Entity {
    double getHealth();

    void setHealth(double health);

    /** The max health attribute's value (deprecated on Bukkit, still called). */
    double getMaxHealth();
}
