// Stand-in: org.bukkit.inventory.InventoryView (written for this project from the plugin's calls; not the real API).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's open window: raw slots 0..top size-1 are the top inventory, the next 36 the player's own. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    String getTitle();

    /** The inventory a raw slot belongs to, or null outside the window. */
    Inventory getInventory(int rawSlot);

    /** The slot index inside the inventory that a raw slot belongs to. */
    int convertSlot(int rawSlot);
}
