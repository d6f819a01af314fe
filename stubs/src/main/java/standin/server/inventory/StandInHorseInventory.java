// Stand-in: the server's inventory of a mount (written for this project from the plugin's calls; not the real API).
package standin.server.inventory;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.inventory.HorseInventory;
import org.bukkit.inventory.ItemStack;

/**
 * Slot 0 saddle, slot 1 armour (a llama's decor), slots 2-16 the chest of a chested mount.
 * The size is 2, or 17 while a chested mount carries its chest.
 */
public class StandInHorseInventory extends StandInInventory implements HorseInventory {
    private final AbstractHorse horse;

    public StandInHorseInventory(AbstractHorse horse) {
        super(holderOf(horse), 17, "Horse");
        this.horse = horse;
    }

    @Override
    public int getSize() {
        return horse instanceof ChestedHorse chested && chested.isCarryingChest() ? 17 : 2;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index >= getSize()) throw new ArrayIndexOutOfBoundsException(index);
        super.setItem(index, item);
    }

    @Override
    public ItemStack getItem(int index) {
        if (index >= getSize()) throw new ArrayIndexOutOfBoundsException(index);
        return super.getItem(index);
    }

    @Override public void setSaddle(ItemStack stack) { setItem(0, stack); }

    @Override public void setArmor(ItemStack stack) { setItem(1, stack); }
}
