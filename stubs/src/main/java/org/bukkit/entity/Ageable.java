// Stand-in: Bukkit's Ageable (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface Ageable extends LivingEntity {
    boolean isAdult();

    void setAdult();
}
