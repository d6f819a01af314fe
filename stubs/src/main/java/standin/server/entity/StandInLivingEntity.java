// Stand-in: the server's living entity (written for this project from the plugin's calls; not the real API).
package standin.server.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

/** Health is bounded by the max health attribute; reaching 0 is death (EntityDeathEvent, drops, removal). */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private final Map<Attribute, Instance> attributes = new EnumMap<>(Attribute.class);
    private double health;

    /** maxHealth and speed always; jump &lt; 0 means the kind has no jump strength attribute. */
    public StandInLivingEntity(EntityType type, UUID uuid, Location location, double maxHealth, double speed, double jump) {
        super(type, uuid, location);
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new Instance(maxHealth));
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new Instance(speed));
        if (jump >= 0) attributes.put(Attribute.HORSE_JUMP_STRENGTH, new Instance(jump));
        health = maxHealth;
    }

    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    @Override public double getHealth() { return Math.min(health, getMaxHealth()); }

    @Override public double getMaxHealth() { return attributes.get(Attribute.GENERIC_MAX_HEALTH).getValue(); }

    /** As on Bukkit: outside 0..max health is an error; 0 kills. */
    @Override
    public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + value + ")");
        }
        health = value;
        if (value == 0) die();
    }

    @Override
    public Location getEyeLocation() { return getLocation().add(0, getHeight() * 0.85, 0); }

    @Override
    public boolean isDead() { return super.isDead() || health <= 0; }

    /**
     * Host helper (console hit/damage): fires EntityDamageByEntityEvent (damager given) or EntityDamageEvent;
     * unless cancelled the final damage is taken, and death follows at 0 health. Returns the event.
     */
    public EntityDamageEvent hurt(double amount, Entity damager) {
        EntityDamageEvent event = damager == null ? new EntityDamageEvent(this, amount) : new EntityDamageByEntityEvent(damager, this, amount);
        if (isDead()) {
            event.setCancelled(true);
            return event;
        }
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return event;
        health = Math.max(0, health - event.getDamage());
        if (health == 0) die();
        return event;
    }

    /** What a death drops (a mount's equipment and chest contents). */
    protected List<ItemStack> deathDrops() { return new ArrayList<>(); }

    /**
     * Host helper (console kill, or health reaching 0): fires EntityDeathEvent with the drops; then the drops fall as
     * items and the body is removed. Null if already gone.
     */
    public EntityDeathEvent die() {
        if (removed) return null;
        health = 0;
        EntityDeathEvent event = new EntityDeathEvent(this, deathDrops());
        Bukkit.getPluginManager().callEvent(event);
        Location where = getLocation();
        for (ItemStack drop : event.getDrops()) {
            if (drop != null && !drop.getType().isAir()) getWorld().dropItemNaturally(where, drop);
        }
        afterDeath();
        return event;
    }

    /** The body goes; a player respawns instead. */
    protected void afterDeath() { remove(); }

    @Override
    public void save(ConfigurationSection s) {
        super.save(s);
        s.set("health", health);
        attributes.forEach((a, i) -> s.set("attributes." + a.name(), i.base));
    }

    @Override
    public void load(ConfigurationSection s) {
        super.load(s);
        ConfigurationSection saved = s.getConfigurationSection("attributes");
        if (saved != null) for (String a : saved.getKeys(false)) attributes.get(Attribute.valueOf(a)).setBaseValue(saved.getDouble(a));
        health = s.getDouble("health", getMaxHealth());
    }

    void resetHealth() { health = getMaxHealth(); }

    /** An attribute with its base value (this host applies no modifiers). */
    static final class Instance implements AttributeInstance {
        private double base;

        Instance(double base) { this.base = base; }

        @Override public void setBaseValue(double value) { base = value; }

        @Override public double getValue() { return base; }
    }
}
