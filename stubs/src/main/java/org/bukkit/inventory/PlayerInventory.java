// Stand-in: org.bukkit.inventory.PlayerInventory (written for this project from the plugin's calls; not the real API).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** Never null: an empty hand gives an AIR stack. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
