/*
 * Captures one chat line from an admin and passes it to NobleSteedsCommand.addShopFromChat to add
 * a shop entry. start checks the admin permissions, registers the capture and marks the player in
 * a static pending set; chat consumes the next message and runs the rest on the server thread.
 * Cancel or a successful add reopens the admin shop menu, while invalid input shows an error and
 * calls start again to prompt once more.
 */
package com.telvetor.noblesteeds.chat;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.command.NobleSteedsCommand;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class AdminShopInputManager implements Listener {
    /**
     * Static so start can run without an instance; the constructor clears it, so a newly built
     * manager begins with no pending players.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();
    private final NobleSteedsPlugin plugin;
    private final NobleSteedsCommand command;

    public AdminShopInputManager(NobleSteedsPlugin plugin, NobleSteedsCommand command) {
        this.plugin = plugin; this.command = command; PENDING.clear();
    }

    public static void start(NobleSteedsPlugin plugin, Player player) {
        if (!player.hasPermission("noblesteeds.admin") && !player.hasPermission("noblesteeds.admin.shop")) return;
        ChatCaptureCoordinator.begin(player.getUniqueId(), () -> PENDING.remove(player.getUniqueId()));
        PENDING.add(player.getUniqueId());
        player.closeInventory();
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "release.admin-shop-prompt"));
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "release.admin-shop-variants"));
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.breeding-quality-hint"));
    }

    @EventHandler
    public void chat(AsyncPlayerChatEvent event) {
        // remove returns false when the player was not waiting, so their chat is left alone.
        if (!PENDING.remove(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
        String input = event.getMessage().trim();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The player is checked again because they may have left before the scheduled task
            // runs.
            Player player = event.getPlayer(); if (!player.isOnline()) return;
            if (input.equalsIgnoreCase("cancel")) plugin.getAdminShopMenu().open(player);
            else if (command.addShopFromChat(player, input)) plugin.getAdminShopMenu().open(player);
            else { player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "release.invalid-input")); start(plugin, player); }
        });
    }

    @EventHandler public void quit(PlayerQuitEvent event) { PENDING.remove(event.getPlayer().getUniqueId()); }
}
