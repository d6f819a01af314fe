// Stand-in: Bukkit's Tameable (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface Tameable extends Ageable {
    boolean isTamed();

    void setTamed(boolean tame);

    AnimalTamer getOwner();

    void setOwner(AnimalTamer tamer);
}
