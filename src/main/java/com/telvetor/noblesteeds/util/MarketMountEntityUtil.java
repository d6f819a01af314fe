/*
 * Respawns a saved mount entity from its stored record, either at the saved coordinates, at its
 * owner's position or at a given location. Each respawn first refreshes the snapshot of any loaded
 * copy in the record's saved chunk and removes it. It then re-reads the record by horse UUID,
 * spawns a new entity and hands it to replaceHorseEntity. If that returns null, the new entity is
 * removed. respawnReturnedListing first restores a stored horse into a free owner slot and stores
 * it again if the spawn fails. Each failure path returns null.
 */
package com.telvetor.noblesteeds.util;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;

public final class MarketMountEntityUtil {
    private MarketMountEntityUtil() {
    }

    public static ClaimedHorse respawnReturnedListing(NobleSteedsPlugin plugin, ClaimedHorse horse) {
        if (plugin == null || horse == null) {
            return null;
        }

        // Returns early when the saved world is not loaded, before any storage state changes.
        if (Bukkit.getWorld(horse.getWorldName()) == null) {
            return null;
        }

        // A horse not marked as stored is respawned directly, without the slot and restore steps.
        if (!horse.isStored()) {
            return respawnAtSavedLocation(plugin, horse);
        }

        // The free-slot search is bounded by the owner's claim limit; -1 means no free slot, so
        // the horse stays stored.
        int targetIndex = plugin.getHorseStorageManager().getFirstAvailableHorseIndex(horse.getOwnerUuid(), plugin.getClaimLimit(horse.getOwnerUuid()));
        if (targetIndex == -1) {
            return null;
        }

        ClaimedHorse activeHorse = plugin.getHorseStorageManager().restoreHorse(horse.getOwnerUuid(), horse.getHorseUuid());
        if (activeHorse == null) {
            return null;
        }

        ClaimedHorse respawnedHorse = respawnAtSavedLocation(plugin, activeHorse);
        if (respawnedHorse == null) {
            // Stores the restored record again using its index, so a failed spawn does not leave
            // an active record without an entity.
            plugin.getHorseStorageManager().storeHorseRecord(activeHorse.getOwnerUuid(), activeHorse.getHorseIndex());
            return null;
        }

        return respawnedHorse;
    }

    public static ClaimedHorse respawnAtSavedLocation(NobleSteedsPlugin plugin, ClaimedHorse horse) {
        if (plugin == null || horse == null) {
            return null;
        }

        if (!prepareLocalSpawn(plugin, horse)) {
            return null;
        }

        // The record is re-read from storage after the snapshot refresh above; a null result ends
        // the respawn.
        horse = plugin.getHorseStorageManager().getClaimedHorse(horse.getHorseUuid());
        if (horse == null) {
            return null;
        }

        World world = Bukkit.getWorld(horse.getWorldName());
        if (world == null) {
            return null;
        }

        OfflinePlayer owner = Bukkit.getOfflinePlayer(horse.getOwnerUuid());
        Location spawnLocation = new Location(world, horse.getX(), horse.getY(), horse.getZ());
        // load(true) also generates the chunk if needed, so the spawn target is loaded before the
        // entity is created.
        spawnLocation.getChunk().load(true);

        AbstractHorse spawnedMount = HorseEntityUtil.spawnSavedMount(owner, horse, spawnLocation);
        if (spawnedMount == null) {
            return null;
        }

        ClaimedHorse replacedHorse = plugin.getHorseStorageManager().replaceHorseEntity(
                horse.getOwnerUuid(),
                horse.getHorseIndex(),
                spawnedMount
        );

        if (replacedHorse == null) {
            // The new entity is removed when storage does not accept it, so no mount is left
            // without a record.
            spawnedMount.remove();
            return null;
        }

        return replacedHorse;
    }

    public static ClaimedHorse respawnAtPlayerLocation(NobleSteedsPlugin plugin, ClaimedHorse horse, Player player) {
        if (plugin == null || horse == null || player == null) {
            return null;
        }

        // Checked on the passed record too, before a loaded mount is removed, so a call for a
        // stranger leaves the owner's mount in place.
        if (!horse.getOwnerUuid().equals(player.getUniqueId())) {
            return null;
        }

        if (!prepareLocalSpawn(plugin, horse)) {
            return null;
        }

        horse = plugin.getHorseStorageManager().getClaimedHorse(horse.getHorseUuid());
        // Ownership is checked again on the re-read record, in case the stored owner differs from
        // the passed one.
        if (horse == null || !horse.getOwnerUuid().equals(player.getUniqueId())) {
            return null;
        }

        HorseEntityUtil.loadChunk(player.getLocation());
        AbstractHorse spawnedMount = HorseEntityUtil.spawnSavedMount(player, horse, player.getLocation());
        if (spawnedMount == null) {
            return null;
        }

        ClaimedHorse replacedHorse = plugin.getHorseStorageManager().replaceHorseEntity(player.getUniqueId(), horse.getHorseIndex(), spawnedMount);
        if (replacedHorse == null) {
            spawnedMount.remove();
            return null;
        }

        return replacedHorse;
    }

    public static ClaimedHorse respawnAtLocation(NobleSteedsPlugin plugin, ClaimedHorse horse, Location location) {
        if (plugin == null || horse == null || location == null || location.getWorld() == null) {
            return null;
        }

        if (!prepareLocalSpawn(plugin, horse)) {
            return null;
        }

        horse = plugin.getHorseStorageManager().getClaimedHorse(horse.getHorseUuid());
        if (horse == null) {
            return null;
        }

        // The target chunk is loaded, generating it if needed, before the mount is spawned into
        // it.
        location.getChunk().load(true);
        OfflinePlayer owner = Bukkit.getOfflinePlayer(horse.getOwnerUuid());
        AbstractHorse spawnedMount = HorseEntityUtil.spawnSavedMount(owner, horse, location);
        if (spawnedMount == null) {
            return null;
        }

        ClaimedHorse replacedHorse = plugin.getHorseStorageManager().replaceHorseEntity(
                horse.getOwnerUuid(),
                horse.getHorseIndex(),
                spawnedMount
        );
        if (replacedHorse == null) {
            spawnedMount.remove();
            return null;
        }
        return replacedHorse;
    }

    private static boolean prepareLocalSpawn(NobleSteedsPlugin plugin, ClaimedHorse horse) {
        removeLocalSavedMountBeforeRespawn(plugin, horse);
        return true;
    }

    /**
     * Loads the saved chunk so a copy there can be found. The copy's snapshot is refreshed before
     * removal so its state is kept, and riders are ejected first; a missing or dead copy is left
     * alone.
     */
    private static void removeLocalSavedMountBeforeRespawn(NobleSteedsPlugin plugin, ClaimedHorse horse) {
        if (plugin == null || horse == null) {
            return;
        }

        HorseEntityUtil.loadSavedChunk(horse);
        AbstractHorse loadedMount = HorseEntityUtil.findLoadedMountInSavedChunk(plugin, horse);
        if (loadedMount == null || loadedMount.isDead()) {
            return;
        }

        plugin.getHorseStorageManager().refreshMountSnapshot(loadedMount);
        loadedMount.eject();
        loadedMount.remove();
    }
}
