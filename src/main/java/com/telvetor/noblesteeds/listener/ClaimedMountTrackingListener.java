/*
 * Keeps loaded horse entities in line with the plugin's claimed-mount records. Horses are sorted
 * by reconcileMount when entities load, or when reconcileLoadedMounts sweeps every world. A
 * tracked horse that is stored or listed on the market is dismounted and deleted; any other
 * tracked horse gets its saved name and claim tags reapplied. Untracked horses that carry claim
 * tags go to removeStaleDuplicate. Snapshots are refreshed through the storage manager for horses
 * judged ACTIVE on load, for every unloading entity, and for tracked horses one tick after a
 * teleport.
 */
package com.telvetor.noblesteeds.listener;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.util.HorseEntityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;

public final class ClaimedMountTrackingListener implements Listener {
    private final NobleSteedsPlugin plugin;

    public ClaimedMountTrackingListener(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        // The whole unloading entity list is passed on, not only horses, so any filtering is left
        // to refreshMountSnapshots.
        plugin.getHorseStorageManager().refreshMountSnapshots(event.getEntities());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        // Only mounts that come out of reconciliation as ACTIVE are snapshotted, so entities just
        // removed or cleared are not written back.
        List<Entity> activeMounts = new ArrayList<>();

        for (Entity entity : event.getEntities()) {
            if (!(entity instanceof AbstractHorse mount)) {
                continue;
            }

            ReconciliationOutcome outcome = reconcileMount(mount);
            if (outcome == ReconciliationOutcome.ACTIVE) {
                activeMounts.add(mount);
            }
        }

        plugin.getHorseStorageManager().refreshMountSnapshots(activeMounts);
    }

    /**
     * Sweeps every loaded horse in every world through reconcileMount and logs a tally. IGNORED
     * horses are skipped before counting, so inspected always equals active + removed + cleared +
     * unresolved.
     */
    public void reconcileLoadedMounts() {
        int inspected = 0;
        int active = 0;
        int removed = 0;
        int cleared = 0;
        int unresolved = 0;

        for (World world : plugin.getServer().getWorlds()) {
            for (AbstractHorse mount : world.getEntitiesByClass(AbstractHorse.class)) {
                ReconciliationOutcome outcome = reconcileMount(mount);
                if (outcome == ReconciliationOutcome.IGNORED) {
                    continue;
                }

                inspected++;
                // IGNORED needs no case here because the check above has already skipped it.
                switch (outcome) {
                    case ACTIVE -> active++;
                    case REMOVED -> removed++;
                    case CLEARED -> cleared++;
                    case UNRESOLVED -> unresolved++;
                }
            }
        }

        plugin.getLogger().info("Startup mount reconciliation inspected " + inspected
            + " loaded NobleSteeds mount(s): " + active + " active, " + removed
            + " stale removed, " + cleared + " stale tag set(s) cleared, and " + unresolved + " unresolved.");

        if (unresolved > 0) {
            plugin.getLogger().warning("Left " + unresolved + " loaded tagged mount(s) untouched because no authoritative owner and slot match was available.");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMountTeleport(EntityTeleportEvent event) {
        if (!(event.getEntity() instanceof AbstractHorse)) {
            return;
        }

        AbstractHorse mount = (AbstractHorse) event.getEntity();
        // Teleports of untracked horses are ignored.
        if (plugin.getHorseStorageManager().getClaimedHorse(mount.getUniqueId()) == null) {
            return;
        }

        // The snapshot waits one tick because EntityTeleportEvent fires before the move is
        // applied. In that tick the entity may die or be removed, hence the validity check.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!mount.isValid() || mount.isDead()) {
                return;
            }

            plugin.getHorseStorageManager().refreshMountSnapshot(mount);
        });
    }

    /**
     * A tracked record decides the outcome outright. Eject comes before remove so riders are
     * dismounted rather than deleted along with the entity.
     */
    private ReconciliationOutcome reconcileMount(AbstractHorse mount) {
        ClaimedHorse trackedHorse = plugin.getHorseStorageManager().getClaimedHorse(mount.getUniqueId());
        if (trackedHorse != null) {
            if (trackedHorse.isStored() || plugin.getMarketManager().isHorseListed(trackedHorse.getHorseUuid())) {
                mount.eject();
                mount.remove();
                return ReconciliationOutcome.REMOVED;
            }

            // The name is reapplied before the tags, and both are taken from the tracked record.
            HorseEntityUtil.applySavedMountName(mount, trackedHorse);
            HorseEntityUtil.tagClaimedMount(plugin, mount, trackedHorse);
            return ReconciliationOutcome.ACTIVE;
        }

        return removeStaleDuplicate(mount);
    }

    /**
     * Handles an entity that has no tracked record. Untagged horses, and horses awaiting release
     * cleanup, are left alone. An ownerless tagged horse loses its tags. Unreadable tags leave the
     * entity untouched.
     */
    private ReconciliationOutcome removeStaleDuplicate(AbstractHorse mount) {
        if (!HorseEntityUtil.isTaggedClaimedMount(plugin, mount)) {
            return ReconciliationOutcome.IGNORED;
        }

        if (plugin.getReleasedMountCleanupManager().isPending(mount.getUniqueId())) {
            return ReconciliationOutcome.IGNORED;
        }

        if (mount.getOwner() == null) {
            HorseEntityUtil.clearClaimedMountTags(plugin, mount);
            return ReconciliationOutcome.CLEARED;
        }

        UUID ownerUuid = HorseEntityUtil.getTaggedOwnerUuid(plugin, mount);
        Integer horseIndex = HorseEntityUtil.getTaggedHorseIndex(plugin, mount);
        if (ownerUuid == null || horseIndex == null) {
            return ReconciliationOutcome.UNRESOLVED;
        }

        ClaimedHorse currentHorse = plugin.getHorseStorageManager().getHorseByOwnerAndIndex(ownerUuid, horseIndex);
        // Removal needs another entity recorded in the tagged slot. For example, if owner A's slot
        // 2 now records horse X and this entity Y carries tags for A slot 2, then Y is deleted. An
        // empty slot gives UNRESOLVED.
        if (currentHorse == null || currentHorse.getHorseUuid().equals(mount.getUniqueId())) {
            return ReconciliationOutcome.UNRESOLVED;
        }

        mount.eject();
        mount.remove();
        plugin.getLogger().warning("Removed stale duplicate mount entity " + mount.getUniqueId()
            + " for owner " + ownerUuid + " in slot #" + horseIndex + ".");
        return ReconciliationOutcome.REMOVED;
    }

    /**
     * IGNORED marks horses that are not plugin mounts or are being handled by release cleanup; the
     * sweep does not count them.
     */
    private enum ReconciliationOutcome {
        ACTIVE,
        REMOVED,
        CLEARED,
        UNRESOLVED,
        IGNORED
    }
}
