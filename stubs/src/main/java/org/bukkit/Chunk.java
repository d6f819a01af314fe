// Stand-in: Bukkit's Chunk (written for this project from the plugin's calls; not the real API).
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public interface Chunk {
    boolean isLoaded();

    boolean load(boolean generate);

    Entity[] getEntities();

    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);
}
