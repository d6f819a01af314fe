// Stand-in: the server's chunk (written for this project from the plugin's calls; not the real API).
package standin.server.world;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.plugin.Plugin;

/** A 16x16 column; loading fires ChunkLoadEvent then EntitiesLoadEvent, unloading EntitiesUnloadEvent. */
public class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;
    private final Set<Plugin> tickets = new LinkedHashSet<>();
    private boolean loaded;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    @Override public synchronized boolean isLoaded() { return loaded; }

    /** Loaded without events (the world's spawn chunk at creation). */
    synchronized void markLoaded() { loaded = true; }

    /** Every chunk exists (generated on first use), so this always loads. */
    @Override
    public boolean load(boolean generate) {
        synchronized (this) {
            if (loaded) return true;
            loaded = true;
        }
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(this));
        Bukkit.getPluginManager().callEvent(new EntitiesLoadEvent(this, world.entitiesIn(this)));
        return true;
    }

    /** Host helper (console chunk unload; World.unloadChunk): false while a plugin ticket or a player keeps it loaded. */
    public boolean unload() {
        synchronized (this) {
            if (!loaded) return true;
            if (!tickets.isEmpty()) return false;
        }
        for (Player p : world.getPlayers()) {
            Location l = p.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) return false;
        }
        List<Entity> leaving = world.entitiesIn(this);
        Bukkit.getPluginManager().callEvent(new EntitiesUnloadEvent(this, leaving));
        synchronized (this) {
            loaded = false;
        }
        return true;
    }

    /** Loads the chunk first, as on Bukkit. */
    @Override
    public Entity[] getEntities() {
        load(true);
        List<Entity> result = world.entitiesIn(this);
        for (Player p : world.getPlayers()) {
            Location l = p.getLocation();
            if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) result.add(p);
        }
        return result.toArray(new Entity[0]);
    }

    /** Loads the chunk and keeps it loaded; false if the plugin already holds a ticket here. */
    @Override
    public boolean addPluginChunkTicket(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is not enabled");
        load(true);
        synchronized (this) {
            return tickets.add(plugin);
        }
    }

    @Override
    public synchronized boolean removePluginChunkTicket(Plugin plugin) { return tickets.remove(plugin); }

    @Override
    public String toString() { return "StandInChunk{" + world.getName() + "," + x + "," + z + "}"; }
}
