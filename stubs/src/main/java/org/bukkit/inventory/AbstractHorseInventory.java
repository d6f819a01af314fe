// Stand-in: org.bukkit.inventory.AbstractHorseInventory (written for this project from the plugin's calls; not the real API).
package org.bukkit.inventory;

public interface AbstractHorseInventory extends Inventory {
    void setSaddle(ItemStack stack);
}
