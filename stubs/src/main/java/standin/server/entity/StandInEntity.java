// Stand-in: the server's entity base (written for this project from the plugin's calls; not the real API).
package standin.server.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.spigotmc.event.entity.EntityMountEvent;
import standin.server.StandInServer;
import standin.server.world.StandInWorld;

/**
 * An entity lives in its world's entity table; it is valid while it is there, not removed, and its chunk is loaded.
 * A passenger is where its vehicle is.
 */
public abstract class StandInEntity implements Entity {
    private final int id = ((StandInServer) Bukkit.getServer()).nextEntityId();
    private UUID uuid;
    private final EntityType type;
    private Location location;
    private String customName;
    private boolean customNameVisible;
    private final StandInDataContainer data = new StandInDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private StandInEntity vehicle;
    protected boolean removed;

    protected StandInEntity(EntityType type, UUID uuid, Location location) {
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
    }

    @Override public int getEntityId() { return id; }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public EntityType getType() { return type; }

    /** The custom name, else the kind's name ("Skeleton Horse"). */
    @Override
    public String getName() {
        if (customName != null) return customName;
        StringBuilder sb = new StringBuilder();
        for (String word : type.name().toLowerCase(Locale.ROOT).split("_")) {
            sb.append(sb.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    @Override public Location getLocation() { return vehicle != null ? vehicle.getLocation() : location.clone(); }

    @Override public StandInWorld getWorld() { return (StandInWorld) getLocation().getWorld(); }

    /** Sets the position without any checks or events (host use). */
    public void setLocation(Location location) { this.location = location.clone(); }

    @Override
    public double getHeight() {
        return switch (type) {
            case DONKEY -> 1.5;
            case LLAMA, TRADER_LLAMA -> 1.87;
            case PLAYER -> 1.8;
            case ITEM -> 0.25;
            default -> 1.6;
        };
    }

    /** Fails while carrying passengers or when removed; a rider is dismounted first; the target chunk is loaded. */
    @Override
    public boolean teleport(Location target) {
        if (target == null || target.getWorld() == null || isDead() || !passengers.isEmpty()) return false;
        leaveVehicle();
        StandInWorld from = getWorld();
        StandInWorld to = (StandInWorld) target.getWorld();
        to.getChunkAt(target);
        if (from != to) from.removeEntity(this);
        location = target.clone();
        if (from != to) to.addEntity(this);
        return true;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        Location here = getLocation();
        List<Entity> result = new ArrayList<>();
        for (Entity e : getWorld().getEntities()) {
            Location l = e.getLocation();
            if (e != this && Math.abs(l.getX() - here.getX()) <= x && Math.abs(l.getY() - here.getY()) <= y
                    && Math.abs(l.getZ() - here.getZ()) <= z) result.add(e);
        }
        return result;
    }

    @Override public String getCustomName() { return customName; }

    @Override public void setCustomName(String name) { customName = name == null || name.isEmpty() ? null : name; }

    @Override public boolean isCustomNameVisible() { return customNameVisible; }

    @Override public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    /** Nothing in the stand-in sets metadata (its Citizens NPCs are not entities). */
    @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(); }

    @Override public boolean hasMetadata(String key) { return false; }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }

    /** Fires EntityMountEvent; unless it is cancelled the passenger leaves any other vehicle and rides this one. */
    @Override
    public boolean addPassenger(Entity passenger) {
        if (!(passenger instanceof StandInEntity rider) || rider == this || passengers.contains(rider) || isDead() || rider.isDead()) return false;
        EntityMountEvent event = new EntityMountEvent(rider, this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        rider.leaveVehicle();
        rider.vehicle = this;
        passengers.add(rider);
        return true;
    }

    @Override
    public boolean eject() {
        if (passengers.isEmpty()) return false;
        for (Entity p : getPassengers()) p.leaveVehicle();
        return true;
    }

    @Override public Entity getVehicle() { return vehicle; }

    /** The rider is left where its vehicle stands. */
    @Override
    public boolean leaveVehicle() {
        if (vehicle == null) return false;
        location = vehicle.getLocation();
        vehicle.passengers.remove(this);
        vehicle = null;
        return true;
    }

    @Override
    public void remove() {
        eject();
        leaveVehicle();
        removed = true;
        getWorld().removeEntity(this);
    }

    @Override public boolean isValid() { return !isDead() && getWorld().isLoaded(this); }

    /** True once removed, and (as on a server) while its chunk is unloaded. */
    @Override
    public boolean isDead() {
        Location l = getLocation();
        return removed || !getWorld().isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4);
    }

    /** Host use (world save): what a server keeps of the entity. */
    public void save(ConfigurationSection s) {
        Location l = getLocation();
        s.set("type", type.name());
        s.set("x", l.getX());
        s.set("y", l.getY());
        s.set("z", l.getZ());
        s.set("custom-name", customName);
        s.set("custom-name-visible", customNameVisible);
        s.set("data", data.save());
    }

    /** Host use (world load, before the entity joins its world): reads back what save wrote; the section's name is the UUID. */
    public void load(ConfigurationSection s) {
        uuid = UUID.fromString(s.getName());
        setCustomName(s.getString("custom-name"));
        customNameVisible = s.getBoolean("custom-name-visible");
        data.load(s.getList("data"));
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{id=" + id + ",uuid=" + uuid + ",type=" + type + "}"; }
}
