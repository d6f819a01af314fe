// Stand-in: Bukkit's World (written for this project from the plugin's calls; not the real API).
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    List<Entity> getEntities();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);

    Chunk getChunkAt(Location location);

    void loadChunk(int x, int z);

    boolean unloadChunk(int x, int z);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItemNaturally(Location location, ItemStack item);

    File getWorldFolder();

    void save();
}
