/*
 * Uses a player's next chat message as the name of someone to share one of their horses with.
 * startAddPlayer records the horse slot and prompts the player. onChat claims that record, hides
 * the message and passes the trimmed name to finishAddPlayer on the main server thread.
 * finishAddPlayer checks the player, the horse and the target, then calls the share manager. Each
 * result after the first check reopens a menu: the share menu for that slot, or My Horses when the
 * slot has become empty.
 */
package com.telvetor.noblesteeds.chat;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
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

public final class HorseShareInputManager implements Listener {
    private final NobleSteedsPlugin plugin;
    /**
     * Maps a player's UUID to the slot index of the horse that will be shared. It is cleared by
     * the next chat message, by a quit, or by the callback given to ChatCaptureCoordinator.
     */
    private final Map<UUID, Integer> pendingShareAdds = new ConcurrentHashMap<>();

    public HorseShareInputManager(NobleSteedsPlugin plugin) { this.plugin = plugin; }

    public void startAddPlayer(Player player, int horseIndex) {
        // The coordinator gets a callback that removes only this manager's entry for the player.
        ChatCaptureCoordinator.begin(player.getUniqueId(), () -> pendingShareAdds.remove(player.getUniqueId()));
        pendingShareAdds.put(player.getUniqueId(), horseIndex);
        player.closeInventory();
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.share-add-prompt").replace("%slot%", String.valueOf(horseIndex)));
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.share-add-cancel-hint"));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // The atomic remove means only one message is taken per prompt. Players without an entry
        // chat normally.
        Integer horseIndex = pendingShareAdds.remove(player.getUniqueId());
        if (horseIndex == null) return;

        // Cancelling the event keeps the typed player name out of public chat.
        event.setCancelled(true);
        String targetName = event.getMessage() == null ? "" : event.getMessage().trim();
        // The chat event is asynchronous, so lookups and menu opening run on the server thread
        // through runTask.
        plugin.getServer().getScheduler().runTask(plugin, () -> finishAddPlayer(player, horseIndex, targetName));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { pendingShareAdds.remove(event.getPlayer().getUniqueId()); }

    private void finishAddPlayer(Player player, int horseIndex, String targetName) {
        // The task runs a tick after the message, so it checks again that the player is online and
        // may share. A failure here returns without reopening any menu.
        if (!player.isOnline() || !plugin.requireAction(player, "noblesteeds.share")) return;

        // "cancel" is compared without case, so a player whose name is cancel cannot be entered
        // here.
        if (targetName.equalsIgnoreCase("cancel")) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.share-add-cancelled"));
            plugin.getHorseSpecificShareMenu().open(player, horseIndex);
            return;
        }

        // The name was already trimmed in onChat, so this catches an empty or whitespace-only
        // message.
        if (targetName.trim().isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.share-add-empty"));
            plugin.getHorseSpecificShareMenu().open(player, horseIndex);
            return;
        }

        // The horse is looked up again by owner and slot, because the slot may have been emptied
        // while the player was typing.
        ClaimedHorse horse = plugin.getHorseStorageManager().getHorseByOwnerAndIndex(player.getUniqueId(), horseIndex);
        if (horse == null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.slot-empty").replace("%slot%", String.valueOf(horseIndex)));
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        // A null result means no known player matched the typed name. The reply echoes the name
        // exactly as typed.
        OfflinePlayer target = PlayerLookupUtil.findKnownPlayer(targetName);
        if (target == null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.share-add-not-found").replace("%player%", targetName));
            plugin.getHorseSpecificShareMenu().open(player, horseIndex);
            return;
        }

        // Sharing a horse with its own owner is refused.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.share-add-self"));
            plugin.getHorseSpecificShareMenu().open(player, horseIndex);
            return;
        }

        String targetDisplayName = PlayerLookupUtil.getDisplayName(target);
        // A false result is reported as the target already having access, using the display name
        // from PlayerLookupUtil rather than the typed text.
        boolean added = plugin.getHorseShareManager().addSharedPlayer(horse.getHorseUuid(), target.getUniqueId(), targetDisplayName);
        if (!added) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.share-add-already").replace("%player%", targetDisplayName));
            plugin.getHorseSpecificShareMenu().open(player, horseIndex);
            return;
        }

        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.share-add-success")
                .replace("%player%", targetDisplayName)
                .replace("%horse%", horse.getDisplayName())
                .replace("%slot%", String.valueOf(horseIndex)));
        plugin.getHorseSpecificShareMenu().open(player, horseIndex);
    }
}
