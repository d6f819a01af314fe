// Stand-in: the server's chest-style Inventory (written for this project from the plugin's calls; not the real API).
package standin.server.inventory;

import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold copies of what was put in; getItem hands out the stored stack itself, as the server does. */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] slots;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        if (size < 0) throw new IllegalArgumentException("size " + size);
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title == null ? "" : title;
    }

    /** The holder an entity stands for, if its type is one. */
    protected static InventoryHolder holderOf(Object owner) {
        return owner instanceof InventoryHolder h ? h : null;
    }

    public String getTitle() { return title; }

    @Override public int getSize() { return slots.length; }

    /** Slots 0..n-1 that addItem and the storage contents use. */
    protected int storageSize() { return getSize(); }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack stack = items[i];
            // A null stack is skipped here, unlike Bukkit, whose addItem throws
            // IllegalArgumentException when any element is null.
            if (stack == null || stack.getType().isAir()) continue;
            int left = stack.getAmount();
            int max = Math.max(1, stack.getMaxStackSize());
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack there = getItem(slot);
                if (there != null && there.isSimilar(stack) && there.getAmount() < max) {
                    int moved = Math.min(left, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    left -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack put = stack.clone();
                    put.setAmount(Math.min(left, max));
                    slots[slot] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(left);
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }

    @Override
    public ItemStack[] getContents() { return range(getSize()); }

    @Override
    public ItemStack[] getStorageContents() { return range(storageSize()); }

    @Override
    public void setStorageContents(ItemStack[] items) { fill(items, storageSize()); }

    private ItemStack[] range(int count) {
        ItemStack[] out = new ItemStack[count];
        for (int i = 0; i < count; i++) out[i] = getItem(i);
        return out;
    }

    private void fill(ItemStack[] items, int count) {
        if (items.length > count) throw new IllegalArgumentException("at most " + count + " items");
        for (int i = 0; i < count; i++) setItem(i, i < items.length ? items[i] : null);
    }

    @Override
    public void clear() {
        for (int i = 0; i < getSize(); i++) setItem(i, null);
    }

    @Override
    public InventoryHolder getHolder() { return holder; }
}
