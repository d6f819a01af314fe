// Stand-in: the server's horse-like mounts (written for this project from the plugin's calls; not the real API).
package standin.server.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Llama;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.inventory.AbstractHorseInventory;
import org.bukkit.inventory.ItemStack;
import standin.server.inventory.StandInHorseInventory;

/** Tamed flag, owner (kept as a UUID, answered as the offline or online player), age, inventory. One class per kind of body (horse, chested, llama, undead). */
public abstract class StandInAbstractHorse extends StandInLivingEntity implements AbstractHorse {
    private boolean tamed;
    private UUID owner;
    private int age;
    private StandInHorseInventory inventory;

    protected StandInAbstractHorse(EntityType type, Location location, double maxHealth, double speed, double jump) {
        super(type, UUID.randomUUID(), location, maxHealth, speed, jump);
    }

    /** A new mount of a horse-like kind, not yet in any world; null for other kinds. */
    public static StandInAbstractHorse create(EntityType type, Location at) {
        return switch (type) {
            case HORSE -> new HorseEntity(at);
            case DONKEY, MULE -> new ChestedEntity(type, at);
            case LLAMA, TRADER_LLAMA -> new LlamaEntity(type, at);
            case SKELETON_HORSE, ZOMBIE_HORSE -> new UndeadEntity(type, at);
            default -> null;
        };
    }

    @Override public boolean isTamed() { return tamed; }

    @Override public void setTamed(boolean tame) { tamed = tame; }

    @Override public AnimalTamer getOwner() { return owner == null ? null : Bukkit.getOfflinePlayer(owner); }

    /** An owner tames the mount; null clears the owner and the tamed flag. */
    @Override
    public void setOwner(AnimalTamer tamer) {
        owner = tamer == null ? null : tamer.getUniqueId();
        tamed = tamer != null;
    }

    /** Host helper (console tame / spawn ... tamed): fires EntityTameEvent; unless cancelled the tamer owns the mount. */
    public boolean tame(AnimalTamer tamer) {
        if (tamed || isDead()) return false;
        EntityTameEvent event = new EntityTameEvent(this, tamer);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        setOwner(tamer);
        return true;
    }

    /** Negative: a baby; positive: an adult in its breeding cooldown. */
    public void setAge(int age) { this.age = age; }

    @Override public boolean isAdult() { return age >= 0; }

    @Override public void setAdult() { if (age < 0) age = 0; }

    public void setBaby() { if (age >= 0) age = -24000; }

    /** Adult and past the breeding cooldown. */
    public boolean canBreed() { return age == 0; }

    /**
     * Host helper (a right click not cancelled), as on a server: a saddle in hand goes on a tamed adult without one
     * (not a llama); a golden apple makes a foal grow 4 minutes (4800 ticks). The item used is taken from the hand.
     */
    public void use(org.bukkit.entity.Player player) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null) return;
        if (hand.getType() == Material.SADDLE && tamed && isAdult() && !(this instanceof Llama)
                && (getInventory().getItem(0) == null || getInventory().getItem(0).getType().isAir())) {
            getInventory().setItem(0, new ItemStack(Material.SADDLE));
        } else if (hand.getType() == Material.GOLDEN_APPLE && age < 0) {
            age = Math.min(0, age + 4800);
        } else return;
        hand.setAmount(hand.getAmount() - 1);
        player.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
    }

    @Override
    public AbstractHorseInventory getInventory() {
        if (inventory == null) inventory = new StandInHorseInventory(this);
        return inventory;
    }

    @Override
    public void save(ConfigurationSection s) {
        super.save(s);
        s.set("tamed", tamed);
        s.set("owner", owner == null ? null : owner.toString());
        s.set("age", age);
        ItemStack[] items = getInventory().getContents();
        for (int i = 0; i < items.length; i++) if (items[i] != null && !items[i].getType().isAir()) s.set("items." + i, items[i]);
    }

    @Override
    public void load(ConfigurationSection s) {
        super.load(s);
        tamed = s.getBoolean("tamed");
        owner = s.getString("owner") == null ? null : UUID.fromString(s.getString("owner"));
        age = s.getInt("age");
        ConfigurationSection items = s.getConfigurationSection("items");
        if (items != null) for (String i : items.getKeys(false)) getInventory().setItem(Integer.parseInt(i), (ItemStack) items.get(i));
    }

    /** Equipment and chest contents, and the chest itself. */
    @Override
    protected List<ItemStack> deathDrops() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : getInventory().getContents()) {
            if (item != null && !item.getType().isAir()) drops.add(item.clone());
        }
        if (this instanceof ChestedHorse chested && chested.isCarryingChest()) drops.add(new ItemStack(Material.CHEST));
        return drops;
    }

    public static class HorseEntity extends StandInAbstractHorse implements Horse {
        private Color color = Color.BROWN;
        private Style style = Style.NONE;

        public HorseEntity(Location at) { super(EntityType.HORSE, at, 22.0, 0.225, 0.7); }

        @Override public Color getColor() { return color; }

        @Override public void setColor(Color color) { this.color = color; }

        @Override public Style getStyle() { return style; }

        @Override public void setStyle(Style style) { this.style = style; }

        @Override
        public void save(ConfigurationSection s) {
            super.save(s);
            s.set("color", color.name());
            s.set("style", style.name());
        }

        @Override
        public void load(ConfigurationSection s) {
            color = Color.valueOf(s.getString("color", color.name()));
            style = Style.valueOf(s.getString("style", style.name()));
            super.load(s);
        }
    }

    public static class ChestedEntity extends StandInAbstractHorse implements ChestedHorse {
        private boolean chest;

        public ChestedEntity(EntityType type, Location at) { super(type, at, 22.0, 0.175, 0.5); }

        @Override public boolean isCarryingChest() { return chest; }

        @Override public void setCarryingChest(boolean chest) { this.chest = chest; }

        @Override
        public void save(ConfigurationSection s) {
            super.save(s);
            s.set("chest", chest);
        }

        /** The chest first: it makes the chest slots. */
        @Override
        public void load(ConfigurationSection s) {
            chest = s.getBoolean("chest");
            super.load(s);
        }
    }

    public static class LlamaEntity extends ChestedEntity implements Llama {
        private Color color = Color.CREAMY;

        public LlamaEntity(EntityType type, Location at) { super(type, at); }

        @Override public Color getColor() { return color; }

        @Override public void setColor(Color color) { this.color = color; }

        @Override
        public void save(ConfigurationSection s) {
            super.save(s);
            s.set("color", color.name());
        }

        @Override
        public void load(ConfigurationSection s) {
            color = Color.valueOf(s.getString("color", color.name()));
            super.load(s);
        }
    }

    /** A skeleton or zombie horse. */
    public static class UndeadEntity extends StandInAbstractHorse {
        public UndeadEntity(EntityType type, Location at) { super(type, at, 15.0, 0.2, 0.7); }
    }
}
