/*
 * Hands each supported horse to the release-cleanup manager's clearIfPending whenever it turns up.
 * That happens for every horse in a chunk that loads, for every spawn, and for every right-click.
 * All three handlers run even when the event is cancelled.
 */
package com.telvetor.noblesteeds.listener;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.util.MountVariantUtil;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;

public final class ReleasedMountCleanupListener implements Listener {
    private final NobleSteedsPlugin plugin;

    public ReleasedMountCleanupListener(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onChunkLoad(ChunkLoadEvent event) {
        // The chunk scan hands on every horse already in the chunk, not only newly spawned ones.
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof AbstractHorse) {
                cleanIfReleased((AbstractHorse) entity);
            }
        }
    }

    /**
     * Running at MONITOR with ignoreCancelled false means cancelled spawns are handed on as well.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (!(event.getEntity() instanceof AbstractHorse)) {
            return;
        }

        cleanIfReleased((AbstractHorse) event.getEntity());
    }

    /**
     * LOWEST priority makes the cleanup run before the HIGH-priority access check in
     * HorseAccessListener handles the same click.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof AbstractHorse)) {
            return;
        }

        cleanIfReleased((AbstractHorse) event.getRightClicked());
    }

    private void cleanIfReleased(AbstractHorse mount) {
        // Null entities and unsupported horse types stop here, before the manager is called.
        if (mount == null || !MountVariantUtil.isSupported(mount.getType())) {
            return;
        }

        plugin.getReleasedMountCleanupManager().clearIfPending(mount);
    }
}
