// Stand-in: org.bukkit.inventory.AbstractHorseInventory (written for this project from the plugin's calls; not the real API).
package org.bukkit.inventory;

public interface AbstractHorseInventory extends Inventory {
    ItemStack getSaddle();

    void setSaddle(ItemStack stack);
}
