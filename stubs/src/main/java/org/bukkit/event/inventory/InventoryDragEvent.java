// Stand-in: org.bukkit.event.inventory.InventoryDragEvent (written for this project from the plugin's calls; not the real API).
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Set<Integer> rawSlots;

    /**
     * Keeps only raw slot numbers, while Bukkit's event also carries the new item for each slot
     * and both cursor stacks.
     */
    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = Collections.unmodifiableSet(new LinkedHashSet<>(rawSlots));
    }

    public Set<Integer> getRawSlots() { return rawSlots; }

    @Override public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
