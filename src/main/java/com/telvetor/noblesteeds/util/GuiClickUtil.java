/*
 * Lets inventory click handlers tell whether a click belongs to one of their GUIs by checking the
 * holder of the top inventory against a given class. The other two methods build on isManagedGui:
 * one narrows the check to clicks inside the top inventory, and the other returns the typed holder
 * or null.
 */
package com.telvetor.noblesteeds.util;

import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class GuiClickUtil {
    private GuiClickUtil() {
    }

    public static boolean isManagedGui(InventoryClickEvent event, Class<?> holderClass) {
        if (event == null || event.getView() == null) {
            return false;
        }

        Inventory topInventory = event.getView().getTopInventory();
        if (topInventory == null) {
            return false;
        }

        InventoryHolder holder = topInventory.getHolder();
        return holderClass.isInstance(holder);
    }

    public static boolean isTopInventoryClick(InventoryClickEvent event, Class<?> holderClass) {
        if (!isManagedGui(event, holderClass)) {
            return false;
        }

        Inventory topInventory = event.getView().getTopInventory();
        int rawSlot = event.getRawSlot();
        // Raw slots number the top inventory from 0 and continue into the player's inventory, so
        // only values below the top size count. Negative raw slots, such as a click outside the
        // window, are rejected.
        return rawSlot >= 0 && rawSlot < topInventory.getSize();
    }

    public static <T> T getTopHolder(InventoryClickEvent event, Class<T> holderClass) {
        if (!isManagedGui(event, holderClass)) {
            return null;
        }

        // The cast cannot fail here because isManagedGui has just confirmed the holder's type.
        return holderClass.cast(event.getView().getTopInventory().getHolder());
    }
}
