/*
 * Handles offering a claimed horse to another player named in chat. startGive stores the horse's
 * slot index under the player's UUID and registers the capture; onChat consumes the next message
 * and finishGive runs on the server thread. finishGive checks the input and the horse, then the
 * target, and only when every check passes creates a pending offer through PendingMountGiveManager
 * and messages both players.
 */
package com.telvetor.noblesteeds.chat;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.util.PlayerLookupUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class HorseGiveInputManager implements Listener {

    private final NobleSteedsPlugin plugin;
    /**
     * Slot index of the horse being given, per player; concurrent because the chat thread removes
     * entries while the server thread adds them.
     */
    private final Map<UUID, Integer> pendingGiveInputs = new ConcurrentHashMap<>();

    public HorseGiveInputManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void startGive(Player player, int horseIndex) {
        // begin runs before put so an earlier give capture's cancel callback removes the old
        // entry, not the one stored here.
        ChatCaptureCoordinator.begin(player.getUniqueId(), () -> pendingGiveInputs.remove(player.getUniqueId()));
        pendingGiveInputs.put(player.getUniqueId(), horseIndex);
        player.closeInventory();
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.give-prompt").replace("%slot%", String.valueOf(horseIndex)));
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.give-cancel-hint"));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Removing consumes the capture, so only the first message after startGive is read as a
        // target name.
        Integer horseIndex = pendingGiveInputs.remove(player.getUniqueId());
        if (horseIndex == null) {
            return;
        }

        event.setCancelled(true);
        String targetName = event.getMessage() == null ? "" : event.getMessage().trim();
        // Lookups, menus and messages are deferred to the server thread since chat events can
        // arrive asynchronously.
        plugin.getServer().getScheduler().runTask(plugin, () -> finishGive(player, horseIndex, targetName));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        pendingGiveInputs.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Checks run in a fixed order and stop at the first failure, returning the player to the share
     * menu for the same slot; a missing horse instead opens the horses list, since that slot no
     * longer holds one.
     */
    private void finishGive(Player player, int horseIndex, String targetName) {
        if (targetName.equalsIgnoreCase("cancel")) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.give-cancelled"));
            plugin.getHorseShareMenu().open(player, horseIndex);
            return;
        }

        if (targetName.trim().isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.give-empty"));
            plugin.getHorseShareMenu().open(player, horseIndex);
            return;
        }

        ClaimedHorse horse = plugin.getHorseStorageManager().getHorseByOwnerAndIndex(player.getUniqueId(), horseIndex);
        if (horse == null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.slot-empty").replace("%slot%", String.valueOf(horseIndex)));
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        // A horse listed on the market cannot be offered.
        MarketListing listing = plugin.getMarketManager().getListingForHorse(horse.getHorseUuid());
        if (listing != null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.listed-give-blocked")
                    .replace("%horse%", horse.getDisplayName()));
            plugin.getHorseShareMenu().open(player, horseIndex);
            return;
        }

        OfflinePlayer target = PlayerLookupUtil.findKnownPlayer(targetName);
        if (target == null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.give-player-not-found").replace("%player%", targetName));
            plugin.getHorseShareMenu().open(player, horseIndex);
            return;
        }

        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.give-self"));
            plugin.getHorseShareMenu().open(player, horseIndex);
            return;
        }

        Player onlineTarget = target.getPlayer();
        if (onlineTarget == null || !onlineTarget.isOnline()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.give-player-not-online")
                    .replace("%player%", PlayerLookupUtil.getDisplayName(target)));
            plugin.getHorseShareMenu().open(player, horseIndex);
            return;
        }

        // The target needs a free slot within their claim limit, and -1 from
        // getFirstAvailableHorseIndex means none is free; the slot is only checked here and not
        // passed on to the offer.
        int targetHorseIndex = plugin.getHorseStorageManager().getFirstAvailableHorseIndex(onlineTarget.getUniqueId(), plugin.getClaimLimit(onlineTarget));
        if (targetHorseIndex == -1) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.give-target-full")
                    .replace("%player%", onlineTarget.getName())
                    .replace("%max%", String.valueOf(plugin.getClaimLimit(onlineTarget))));
            plugin.getHorseShareMenu().open(player, horseIndex);
            return;
        }

        // Only an offer is created; this method does not move the horse to the target.
        plugin.getPendingMountGiveManager().createOffer(player, onlineTarget, horse);
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.give-request-sent")
                .replace("%horse%", horse.getDisplayName())
                .replace("%player%", onlineTarget.getName()));
        onlineTarget.sendMessage(plugin.getLanguageManager().getPrefixed(onlineTarget, "horse.give-request-received")
                .replace("%horse%", horse.getDisplayName())
                .replace("%player%", player.getName()));
        plugin.getMyHorsesMenu().open(player);
    }
}
