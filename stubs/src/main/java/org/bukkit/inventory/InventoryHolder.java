// Stand-in: org.bukkit.inventory.InventoryHolder (written for this project from the plugin's calls; not the real API).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
