// Stand-in: org.bukkit.event.inventory.InventoryEvent (written for this project from the plugin's calls; not the real API).
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected final InventoryView transaction;

    protected InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    public InventoryView getView() { return transaction; }
}
