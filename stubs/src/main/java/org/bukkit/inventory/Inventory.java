// Stand-in: org.bukkit.inventory.Inventory (written for this project from the plugin's calls; not the real API).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    /** The stored stack itself (changes to it show in the inventory), or null for an empty slot. */
    ItemStack getItem(int index);

    /** Stores a copy; null or air empties the slot. */
    void setItem(int index, ItemStack item);

    /** Fills similar stacks, then empty slots; what does not fit comes back keyed by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    void clear();

    InventoryHolder getHolder();
}
