/*
 * Writes the plugin's startup banner and a one-line data summary to the plugin logger, plus a
 * short message on shutdown. The summary reads the horse storage manager, market manager, storage
 * provider and economy hook. logStartup therefore needs those already set up on the plugin when it
 * is called.
 */
package com.telvetor.noblesteeds.util;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class StartupConsoleLogger {

    private StartupConsoleLogger() {
    }

    public static void logStartup(NobleSteedsPlugin plugin) {
        plugin.getLogger().info(" ");
        plugin.getLogger().info("  _   _       _     _      _____ _                _     ");
        plugin.getLogger().info(" | \\ | | ___ | |__ | | ___/ ____| |              | |    ");
        plugin.getLogger().info(" |  \\| |/ _ \\| '_ \\| |/ _ \\___ \\| |_ ___  ___  __| |___ ");
        plugin.getLogger().info(" | . ` | (_) | |_) | |  __/___) | __/ _ \\/ _ \\/ _` / __|");
        plugin.getLogger().info(" |_|\\_|\\___/|_.__/|_|\\___|____/ \\__\\___/\\___/\\__,_\\___|");
        plugin.getLogger().info("                      [ NS ] NobleSteeds");
        plugin.getLogger().info(" ");
        plugin.getLogger().info(buildDataSummary(plugin));
    }

    public static void logShutdown(NobleSteedsPlugin plugin) {
        plugin.getLogger().info("[NS] NobleSteeds disabled cleanly.");
    }

    /**
     * The result has the form "[NS] Loaded data: playerdata=2, horsedata=5 | storage=<type> |
     * economy=unavailable". The marketdata count appears only when the market feature is allowed
     * and the economy hook reports available. Only in that case are the market manager's listings
     * read.
     */
    private static String buildDataSummary(NobleSteedsPlugin plugin) {
        // "playerdata" counts distinct horse owners, not player files, so a player without a
        // claimed horse is not counted.
        int playerDataCount = getKnownPlayerCount(plugin);
        int horseDataCount = plugin.getHorseStorageManager().getAllClaimedHorses().size();

        StringBuilder summary = new StringBuilder();
        summary.append("[NS] Loaded data: ");
        summary.append("playerdata=").append(playerDataCount);
        summary.append(", horsedata=").append(horseDataCount);
        if (plugin.isMarketFeatureAllowed() && plugin.getEconomyHook().isAvailable()) {
            summary.append(", marketdata=").append(plugin.getMarketManager().getListings().size());
        }
        summary.append(" | storage=").append(plugin.getStorageProvider().getStorageType().name());
        summary.append(" | economy=")
                .append(plugin.getEconomyHook().isAvailable() ? "available" : "unavailable");

        return summary.toString();
    }

    /**
     * Counts the distinct owners of all claimed horses.
     */
    private static int getKnownPlayerCount(NobleSteedsPlugin plugin) {
        Set<UUID> playerUuids = new LinkedHashSet<>();

        // The set drops repeated owners. For example, three horses owned by two players give 2.
        for (ClaimedHorse claimedHorse : plugin.getHorseStorageManager().getAllClaimedHorses()) {
            playerUuids.add(claimedHorse.getOwnerUuid());
        }

        return playerUuids.size();
    }
}
