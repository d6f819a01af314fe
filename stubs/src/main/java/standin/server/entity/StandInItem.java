// Stand-in: the server's dropped item entity (written for this project from the plugin's calls; not the real API).
package standin.server.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInItem extends StandInEntity implements Item {
    private final ItemStack stack;

    public StandInItem(Location location, ItemStack stack) {
        super(EntityType.ITEM, UUID.randomUUID(), location);
        this.stack = stack.clone();
    }

    @Override
    public void save(ConfigurationSection s) {
        super.save(s);
        s.set("item", stack);
    }

    /** The kind's name followed by the stack, e.g. "Item DIAMOND x3". */
    @Override public String getName() { return getCustomName() != null ? getCustomName() : "Item " + stack.getType() + " x" + stack.getAmount(); }
}
