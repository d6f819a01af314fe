// Stand-in: the server's world (written for this project from the plugin's calls; not the real API).
package standin.server.world;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Llama;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.ItemStack;
import standin.server.StandInServer;
import standin.server.entity.StandInAbstractHorse;
import standin.server.entity.StandInEntity;
import standin.server.entity.StandInItem;
import standin.server.entity.StandInLivingEntity;

/**
 * Entities (players aside) are kept in one table whether their chunk is loaded or not; only those in loaded chunks
 * are seen. Chunks load when something asks for them (with ChunkLoadEvent, EntitiesLoadEvent) and unload only when
 * told to and nothing holds them (EntitiesUnloadEvent). The spawn chunk starts loaded.
 */
public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    private final Map<UUID, StandInEntity> entities = new LinkedHashMap<>();

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        chunk(0, 0).markLoaded();
    }

    @Override public String getName() { return name; }

    @Override public File getWorldFolder() { return new File(server.getServerFolder(), name); }

    /** Writes the entities of the table (players aside) to entities.yml in the world folder. */
    @Override
    public void save() {
        YamlConfiguration file = new YamlConfiguration();
        synchronized (this) {
            for (StandInEntity e : entities.values()) if (!(e instanceof Player)) e.save(file.createSection(e.getUniqueId().toString()));
        }
        try {
            file.save(new File(getWorldFolder(), "entities.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Host use (server start, before the plugin is enabled): puts the saved entities back into the table, without events. */
    public void loadEntities() {
        YamlConfiguration file = YamlConfiguration.loadConfiguration(new File(getWorldFolder(), "entities.yml"));
        for (String id : file.getKeys(false)) {
            ConfigurationSection s = file.getConfigurationSection(id);
            Location at = new Location(this, s.getDouble("x"), s.getDouble("y"), s.getDouble("z"));
            EntityType type = EntityType.valueOf(s.getString("type"));
            StandInEntity e = type == EntityType.ITEM ? new StandInItem(at, (ItemStack) s.get("item")) : newEntity(type, at);
            e.load(s);
            addEntity(e);
        }
    }

    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    // --- chunks

    private synchronized StandInChunk chunk(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> new StandInChunk(this, x, z));
    }

    /** Loads the chunk if needed, as on Bukkit. */
    public StandInChunk getChunkAt(int x, int z) {
        StandInChunk c = chunk(x, z);
        c.load(true);
        return c;
    }

    @Override public StandInChunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }

    public synchronized boolean isChunkLoaded(int x, int z) {
        StandInChunk c = chunks.get(((long) x << 32) ^ (z & 0xffffffffL));
        return c != null && c.isLoaded();
    }

    @Override public void loadChunk(int x, int z) { getChunkAt(x, z); }

    /** False while a plugin ticket or a player keeps the chunk. */
    @Override public boolean unloadChunk(int x, int z) { return chunk(x, z).unload(); }

    // --- entities

    /** Every entity of the table standing in that chunk, loaded or not. */
    synchronized List<Entity> entitiesIn(StandInChunk c) {
        List<Entity> result = new ArrayList<>();
        for (StandInEntity e : entities.values()) {
            Location l = e.getLocation();
            if (l.getBlockX() >> 4 == c.getX() && l.getBlockZ() >> 4 == c.getZ()) result.add(e);
        }
        return result;
    }

    /** Host use: puts an entity into the table (no events). */
    public synchronized void addEntity(StandInEntity e) { entities.put(e.getUniqueId(), e); }

    /** Host use: takes an entity out of the table (no events). */
    public synchronized void removeEntity(StandInEntity e) { entities.remove(e.getUniqueId(), e); }

    /** In the table and in a loaded chunk. */
    public synchronized boolean isLoaded(StandInEntity e) {
        Location l = e.getLocation();
        return entities.get(e.getUniqueId()) == e && isChunkLoaded(l.getBlockX() >> 4, l.getBlockZ() >> 4);
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> result = new ArrayList<>();
        synchronized (this) {
            for (StandInEntity e : entities.values()) if (isLoaded(e)) result.add(e);
        }
        result.addAll(getPlayers());
        return result;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> result = new ArrayList<>();
        for (Entity e : getEntities()) if (cls.isInstance(e)) result.add(cls.cast(e));
        return result;
    }

    public List<Player> getPlayers() {
        List<Player> result = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) result.add(p);
        return result;
    }

    /** Host helper: the loaded entity (or online player in this world) with that id, else null. */
    public Entity getEntityById(int id) {
        for (Entity e : getEntities()) if (e.getEntityId() == id) return e;
        return null;
    }

    /**
     * Builds the entity (one class per mount kind), loads the chunk and fires CreatureSpawnEvent; a cancelled spawn
     * leaves the entity out of the world (returned, but not valid).
     */
    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        Location at = new Location(this, location.getX(), location.getY(), location.getZ());
        StandInLivingEntity entity = newEntity(type, at);
        getChunkAt(at);
        CreatureSpawnEvent event = new CreatureSpawnEvent(entity);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) addEntity(entity);
        return entity;
    }

    private static StandInLivingEntity newEntity(EntityType type, Location at) {
        StandInLivingEntity entity = StandInAbstractHorse.create(type, at);
        if (entity == null) throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        return entity;
    }

    /** The stack lies as an item entity at the location (EntitySpawnEvent; cancelled means it is not there). */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = new Location(this, location.getX(), location.getY(), location.getZ());
        StandInItem drop = new StandInItem(at, item);
        getChunkAt(at);
        EntitySpawnEvent event = new EntitySpawnEvent(drop);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) addEntity(drop);
        return drop;
    }

    /**
     * Host helper (console breed): two adult, tamed mounts past their cooldown breed as on a server: horse and donkey
     * give a mule, two llamas a llama, otherwise the parents' kind (mules, skeleton and zombie horses cannot breed).
     * The foal (a baby with the parents' mean stats, the mother's colour) is announced by EntityBreedEvent; unless that
     * is cancelled the parents get their 5-minute cooldown and the foal spawns. Null if no foal.
     */
    public LivingEntity breed(Player breeder, Entity mother, Entity father) {
        if (!(mother instanceof StandInAbstractHorse m) || !(father instanceof StandInAbstractHorse f) || m == f
                || !m.isValid() || !f.isValid() || m.getWorld() != f.getWorld()) return null;
        if (!m.isTamed() || !f.isTamed() || !m.canBreed() || !f.canBreed()) return null;
        EntityType a = m.getType(), b = f.getType(), kind;
        if (a == b && a != EntityType.MULE && a != EntityType.SKELETON_HORSE && a != EntityType.ZOMBIE_HORSE) kind = a == EntityType.TRADER_LLAMA ? EntityType.LLAMA : a;
        else if ((a == EntityType.HORSE && b == EntityType.DONKEY) || (a == EntityType.DONKEY && b == EntityType.HORSE)) kind = EntityType.MULE;
        else if (m instanceof Llama && f instanceof Llama) kind = EntityType.LLAMA;
        else return null;
        StandInAbstractHorse child = StandInAbstractHorse.create(kind, m.getLocation());
        child.setBaby();
        for (Attribute attribute : Attribute.values()) {
            if (child.getAttribute(attribute) != null && m.getAttribute(attribute) != null && f.getAttribute(attribute) != null) {
                child.getAttribute(attribute).setBaseValue((m.getAttribute(attribute).getValue() + f.getAttribute(attribute).getValue()) / 2);
            }
        }
        child.setHealth(child.getMaxHealth());
        if (child instanceof Horse h && m instanceof Horse mh) {
            h.setColor(mh.getColor());
            h.setStyle(mh.getStyle());
        }
        if (child instanceof Llama l && m instanceof Llama ml) l.setColor(ml.getColor());
        EntityBreedEvent event = new EntityBreedEvent(child, m, f, breeder);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        m.setAge(6000);
        f.setAge(6000);
        getChunkAt(child.getLocation());
        CreatureSpawnEvent spawn = new CreatureSpawnEvent(child);
        Bukkit.getPluginManager().callEvent(spawn);
        if (spawn.isCancelled()) return null;
        addEntity(child);
        return child;
    }

    @Override
    public String toString() { return "StandInWorld{name=" + name + "}"; }
}
