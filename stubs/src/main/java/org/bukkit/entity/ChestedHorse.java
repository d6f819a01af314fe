// Stand-in: Bukkit's ChestedHorse (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface ChestedHorse extends AbstractHorse {
    boolean isCarryingChest();

    void setCarryingChest(boolean chest);
}
