/*
 * Turns a player's next chat message into a new name for one of their claimed horses. startRename
 * records the horse slot and prompts the player. onChat claims that record, hides the message from
 * chat and hands the text to finishRename on the main server thread. finishRename checks the name,
 * stores it, updates the live mount and any market listing, then reopens the manage menu.
 */
package com.telvetor.noblesteeds.chat;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.util.ColorUtil;
import com.telvetor.noblesteeds.util.HorseEntityUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class HorseRenameManager implements Listener {
    private final NobleSteedsPlugin plugin;
    /**
     * Maps a player's UUID to the slot index still waiting for a name. The entry lasts until the
     * next chat message, cancelRename, a quit, or the callback given to ChatCaptureCoordinator
     * removes it.
     */
    private final Map<UUID, Integer> pendingRenames = new ConcurrentHashMap<>();

    public HorseRenameManager(NobleSteedsPlugin plugin) { this.plugin = plugin; }

    public void startRename(Player player, int horseIndex) {
        // The coordinator is registered before the entry is put, with a callback that drops only
        // this manager's entry for the player.
        ChatCaptureCoordinator.begin(player.getUniqueId(), () -> pendingRenames.remove(player.getUniqueId()));
        pendingRenames.put(player.getUniqueId(), horseIndex);
        player.closeInventory();
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.rename-prompt").replace("%slot%", String.valueOf(horseIndex)));
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.rename-cancel-hint"));
    }

    public boolean hasPendingRename(Player player) { return pendingRenames.containsKey(player.getUniqueId()); }

    public void cancelRename(Player player) {
        pendingRenames.remove(player.getUniqueId());
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.rename-cancelled"));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // The atomic remove claims the entry, so only the first message after the prompt is used
        // as a name. Players with no entry fall through and chat normally.
        Integer horseIndex = pendingRenames.remove(player.getUniqueId());
        if (horseIndex == null) return;

        // Cancelling the event keeps the typed name out of public chat.
        event.setCancelled(true);
        String rawName = event.getMessage() == null ? "" : event.getMessage().trim();
        // The text is already trimmed and compared without case, so " Cancel " also aborts the
        // rename.
        if (rawName.equalsIgnoreCase("cancel")) {
            // The chat event fires off the main thread, so the reply and all storage work are
            // scheduled back onto the server thread with runTask.
            plugin.getServer().getScheduler().runTask(plugin, () ->
                    player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.rename-cancelled")));
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> finishRename(player, horseIndex, rawName));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { pendingRenames.remove(event.getPlayer().getUniqueId()); }

    private void finishRename(Player player, int horseIndex, String rawName) {
        // Validation uses the text left after ColorUtil.strip, so formatting does not count toward
        // the length limit or make a blank name look non-empty.
        String strippedName = ColorUtil.strip(ColorUtil.color(rawName));
        if (strippedName == null || strippedName.trim().isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.rename-empty"));
            return;
        }
        // With the default limit of 32, a name with 33 visible characters is rejected here and
        // nothing is stored.
        int maxLength = plugin.getConfig().getInt("horse-management.rename.max-length", 32);
        if (strippedName.length() > maxLength) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.rename-too-long").replace("%max%", String.valueOf(maxLength)));
            return;
        }

        // The stored name keeps its formatting, unlike the stripped copy that was checked above.
        String finalName = ColorUtil.color(rawName);
        ClaimedHorse renamedHorse = plugin.getHorseStorageManager().renameHorse(player.getUniqueId(), horseIndex, finalName);
        // A null result means the slot held no horse when the rename was applied.
        if (renamedHorse == null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.slot-empty").replace("%slot%", String.valueOf(horseIndex)));
            return;
        }

        // Synchronize the display name onto the saved horse's mount entity.
        HorseEntityUtil.synchronizeSavedMountNameAsync(plugin, renamedHorse);

        // Keep the market listing in sync with the new name.
        plugin.getMarketManager().updateHorseName(renamedHorse.getHorseUuid(), finalName);

        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.rename-success")
                .replace("%slot%", String.valueOf(horseIndex))
                .replace("%horse%", renamedHorse.getDisplayName()));
        plugin.getHorseManageMenu().open(player, horseIndex);
    }
}
