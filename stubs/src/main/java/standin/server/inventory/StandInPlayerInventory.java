// Stand-in: the server's PlayerInventory (written for this project from the plugin's calls; not the real API).
package standin.server.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 41 slots: 0-8 hotbar, 9-35 the rest of storage, 36-39 armour, 40 off hand. The main hand is hotbar slot 0. */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private static final int HELD_SLOT = 0;

    public StandInPlayerInventory(Player player) {
        super(holderOf(player), 41, "Inventory");
    }

    @Override protected int storageSize() { return 36; }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(HELD_SLOT);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(HELD_SLOT, item); }
}
