/*
 * Gates right-click interaction with horses and mounting them, based on their claim record. Both
 * handlers run at HIGH, skip events that are already cancelled, and ask canAccess; a denial
 * cancels the event and sends a rate-limited message. The interaction check can be switched off
 * with the stranger-interactions setting, which defaults to true, but mounting is always checked.
 */
package com.telvetor.noblesteeds.listener;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.spigotmc.event.entity.EntityMountEvent;

public final class HorseAccessListener implements Listener {
    /**
     * Minimum gap between denial messages to one player; two denials 1000 ms apart produce only
     * one message.
     */
    private static final long MESSAGE_COOLDOWN_MILLIS = 1200L;

    private final NobleSteedsPlugin plugin;
    /**
     * Holds the last denial-message time for each player UUID; entries are written here and never
     * removed.
     */
    private final Map<UUID, Long> lastDeniedMessage = new HashMap<>();

    public HorseAccessListener(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof AbstractHorse)) {
            return;
        }

        Player player = event.getPlayer();
        AbstractHorse horse = (AbstractHorse) event.getRightClicked();
        if (plugin.getConfig().getBoolean("horse-management.protection.stranger-interactions", true)
            && !canAccess(player, horse)) {
            event.setCancelled(true);
            sendAccessDenied(player, horse);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityMount(EntityMountEvent event) {
        Entity entity = event.getEntity();
        Entity mount = event.getMount();
        if (!(entity instanceof Player) || !(mount instanceof AbstractHorse)) {
            return;
        }

        Player player = (Player) entity;
        AbstractHorse horse = (AbstractHorse) mount;
        if (!canAccess(player, horse)) {
            event.setCancelled(true);
            sendAccessDenied(player, horse);
        }
    }

    /**
     * The checks run in this order. An unclaimed horse is open to all, and admins pass even for
     * stored or listed horses. Stored or listed horses refuse everyone else, the owner included.
     * Next comes the owner, then the public share flag, then a per-player share.
     */
    private boolean canAccess(Player player, AbstractHorse horse) {
        ClaimedHorse claimedHorse = plugin.getHorseStorageManager().getClaimedHorse(horse.getUniqueId());
        if (claimedHorse == null) {
            return true;
        }

        if (player.hasPermission("noblesteeds.admin")) {
            return true;
        }

        if (claimedHorse.isStored()) {
            return false;
        }

        if (plugin.getMarketManager().isHorseListed(claimedHorse.getHorseUuid())) {
            return false;
        }

        if (claimedHorse.getOwnerUuid().equals(player.getUniqueId())) {
            normalizeOwner(player, horse);
            return true;
        }

        return claimedHorse.isShared() || plugin.getHorseShareManager().isSharedWith(claimedHorse.getHorseUuid(), player.getUniqueId());
    }

    /**
     * Brings the entity's vanilla tamed state and owner into line with the claim, so the owner the
     * game records matches the owner the plugin records.
     */
    private void normalizeOwner(Player player, AbstractHorse horse) {
        if (!horse.isTamed()) {
            horse.setTamed(true);
        }
        if (horse.getOwner() == null || !horse.getOwner().getUniqueId().equals(player.getUniqueId())) {
            horse.setOwner(player);
        }
    }

    /**
     * The timestamp is saved before the message is chosen. A denial at t=0 sends a message, one at
     * t=1000 is silent, and one at t=1300 sends again. Market-listed horses get the
     * listing-specific key.
     */
    private void sendAccessDenied(Player player, AbstractHorse horse) {
        long now = System.currentTimeMillis();
        long lastMessage = lastDeniedMessage.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastMessage < MESSAGE_COOLDOWN_MILLIS) {
            return;
        }

        lastDeniedMessage.put(player.getUniqueId(), now);
        ClaimedHorse claimedHorse = plugin.getHorseStorageManager().getClaimedHorse(horse.getUniqueId());
        if (claimedHorse != null && plugin.getMarketManager().isHorseListed(claimedHorse.getHorseUuid())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.listed-access-denied"));
            return;
        }

        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.access-denied"));
    }
}
