// Stand-in: Bukkit's AbstractHorse (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.InventoryHolder;

public interface AbstractHorse extends Tameable, InventoryHolder {
    @Override
    AbstractHorseInventory getInventory();
}
