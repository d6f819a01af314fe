/*
 * Keeps a map from each horse to the players it is shared with, filled by load() from the plugin's
 * storage provider. The shares held in memory are only those from the last load() plus later
 * changes, so load() must run before queries match storage. Each method that changes the map
 * writes the whole share set back through save(), but only when something actually changed.
 * Insertion-ordered maps keep the horse order and the player order stable between a load and a
 * later save.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class HorseShareManager {
    private final NobleSteedsPlugin plugin;
    /**
     * Outer key is the horse UUID and inner map is player UUID to player name. An inner map is
     * dropped when removeSharedPlayer empties it.
     */
    private final Map<UUID, Map<UUID, String>> sharedPlayersByHorse = new LinkedHashMap<>();

    public HorseShareManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing first means a reload replaces the in-memory shares and does not merge with
        // them.
        sharedPlayersByHorse.clear();

        Collection<HorseShareEntry> entries = plugin.getStorageProvider().loadHorseShares();
        for (HorseShareEntry entry : entries) {
            // If storage returns the same horse and player twice, the later entry's name replaces
            // the earlier one.
            sharedPlayersByHorse
                    .computeIfAbsent(entry.getHorseUuid(), ignored -> new LinkedHashMap<>())
                    .put(entry.getPlayerUuid(), entry.getPlayerName());
        }
    }

    /**
     * Rebuilds one entry for each horse and player pair and hands the full collection to the
     * storage provider every time.
     */
    public void save() {
        Collection<HorseShareEntry> entries = new ArrayList<>();

        for (Map.Entry<UUID, Map<UUID, String>> horseEntry : sharedPlayersByHorse.entrySet()) {
            UUID horseUuid = horseEntry.getKey();
            for (Map.Entry<UUID, String> playerEntry : horseEntry.getValue().entrySet()) {
                entries.add(new HorseShareEntry(horseUuid, playerEntry.getKey(), playerEntry.getValue()));
            }
        }

        plugin.getStorageProvider().saveHorseShares(entries);
    }

    public boolean isSharedWith(UUID horseUuid, UUID playerUuid) {
        if (horseUuid == null || playerUuid == null) {
            return false;
        }

        Map<UUID, String> players = sharedPlayersByHorse.get(horseUuid);
        if (players == null) {
            return false;
        }

        return players.containsKey(playerUuid);
    }

    /**
     * Returns a copy, so callers cannot change the stored shares through it. A horse with no
     * shares gets Collections.emptyMap(), which cannot be changed.
     */
    public Map<UUID, String> getSharedPlayers(UUID horseUuid) {
        Map<UUID, String> players = sharedPlayersByHorse.get(horseUuid);
        if (players == null) {
            return Collections.emptyMap();
        }

        return new LinkedHashMap<>(players);
    }

    public boolean addSharedPlayer(UUID horseUuid, UUID playerUuid, String playerName) {
        if (horseUuid == null || playerUuid == null) {
            return false;
        }

        Map<UUID, String> players = sharedPlayersByHorse.computeIfAbsent(horseUuid, ignored -> new LinkedHashMap<>());
        // A player who is already present returns false without updating the stored name or
        // saving.
        if (players.containsKey(playerUuid)) {
            return false;
        }

        // A null or blank name is stored as "Unknown".
        players.put(playerUuid, playerName == null || playerName.trim().isEmpty() ? "Unknown" : playerName);
        save();
        return true;
    }

    public boolean removeSharedPlayer(UUID horseUuid, UUID playerUuid) {
        Map<UUID, String> players = sharedPlayersByHorse.get(horseUuid);
        if (players == null) {
            return false;
        }

        // Empty inner maps are removed even when nothing was removed, but save() only runs after a
        // real removal.
        boolean removed = players.remove(playerUuid) != null;

        if (players.isEmpty()) {
            sharedPlayersByHorse.remove(horseUuid);
        }

        if (removed) {
            save();
        }

        return removed;
    }

    /**
     * Moves all shares to the horse's new UUID. Nulls, identical UUIDs or a horse with no shares
     * return without saving.
     */
    public void moveHorseUuid(UUID oldHorseUuid, UUID newHorseUuid) {
        if (oldHorseUuid == null || newHorseUuid == null || oldHorseUuid.equals(newHorseUuid)) {
            return;
        }

        Map<UUID, String> players = sharedPlayersByHorse.remove(oldHorseUuid);
        if (players == null || players.isEmpty()) {
            return;
        }

        // A put replaces any shares already held under the new UUID and does not merge with them.
        sharedPlayersByHorse.put(newHorseUuid, new LinkedHashMap<>(players));
        save();
    }

    public void clearHorse(UUID horseUuid) {
        if (sharedPlayersByHorse.remove(horseUuid) != null) {
            save();
        }
    }
}
