// Stand-in: org.bukkit.inventory.InventoryView (written for this project from the plugin's calls; not the real API).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** A player's open window: raw slots 0..top size-1 are the top inventory, the next 36 the player's own. */
public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    String getTitle();
}
