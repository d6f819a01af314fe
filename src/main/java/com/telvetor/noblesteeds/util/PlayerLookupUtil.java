/*
 * Resolves a name or UUID typed by a user to a player the server knows about, trying progressively
 * wider sources and returning null when none fits. getDisplayName goes the other way, turning a
 * player into text, and falls back to the UUID when no usable name exists.
 */
package com.telvetor.noblesteeds.util;

import java.io.File;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class PlayerLookupUtil {

    private PlayerLookupUtil() {
    }

    /**
     * Tries, in order: an exact online name, then a case-insensitive scan of known offline
     * players, then Bukkit's name lookup (kept only if that player has played or is online), and
     * finally the input parsed as a UUID. The UUID path also accepts a player whose data file
     * exists in the primary world. Null or blank input gives null at once.
     */
    public static OfflinePlayer findKnownPlayer(String inputName) {
        if (inputName == null || inputName.trim().isEmpty()) {
            return null;
        }

        String trimmedInput = inputName.trim();
        Player onlinePlayer = Bukkit.getPlayerExact(trimmedInput);
        if (onlinePlayer != null) {
            return onlinePlayer;
        }

        for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
            if (offlinePlayer.getName() != null
                    && offlinePlayer.getName().equalsIgnoreCase(trimmedInput)) {
                return offlinePlayer;
            }
        }

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(trimmedInput);
        // The player returned for the name is kept only when it belongs to someone who has joined
        // or is online. Otherwise the input may still be a UUID.
        if (offlinePlayer.hasPlayedBefore() || offlinePlayer.isOnline()) {
            return offlinePlayer;
        }

        UUID inputUuid = parseUuid(trimmedInput);
        if (inputUuid == null) {
            return null;
        }

        OfflinePlayer playerByUuid = Bukkit.getOfflinePlayer(inputUuid);
        // The data file check lets a UUID with a stored save resolve even when the server has no
        // other record of that player.
        if (playerByUuid.hasPlayedBefore() || playerByUuid.isOnline()
                || hasPlayerDataFile(inputUuid)) {
            return playerByUuid;
        }
        return null;
    }

    public static String getDisplayName(OfflinePlayer player) {
        if (player == null) {
            return "Unknown";
        }
        // A null or whitespace-only name falls back to the UUID string.
        if (player.getName() != null && !player.getName().trim().isEmpty()) {
            return player.getName();
        }
        return player.getUniqueId().toString();
    }

    private static UUID parseUuid(String inputName) {
        try {
            return UUID.fromString(inputName);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static boolean hasPlayerDataFile(UUID playerUuid) {
        // With no loaded worlds there is no folder to check, so the result is false.
        if (Bukkit.getWorlds().isEmpty()) {
            return false;
        }

        // Player data files are looked up in the primary world's playerdata folder.
        World primaryWorld = Bukkit.getWorlds().get(0);
        File playerDataFile = new File(primaryWorld.getWorldFolder(),
                "playerdata/" + playerUuid + ".dat");
        return playerDataFile.exists() && playerDataFile.isFile();
    }
}
