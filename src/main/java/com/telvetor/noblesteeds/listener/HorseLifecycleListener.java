/*
 * Handles the death of claimed horses and the notices sent to their owners. At HIGHEST priority,
 * claimed horses lose their item drops and experience. At MONITOR priority the record is marked
 * dead, a death notice is recorded and delivered if the owner is online, and any market listing is
 * removed. Notices still pending are delivered when a player joins.
 */
package com.telvetor.noblesteeds.listener;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.MarketListing;

import java.util.UUID;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public final class HorseLifecycleListener implements Listener {
    private final NobleSteedsPlugin plugin;

    public HorseLifecycleListener(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.getMountRecords().deliverDeathNotices(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHorseDeath(EntityDeathEvent event) {
        // Leaves a cancelled death alone in case the event type implements Cancellable on this
        // server.
        if (event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
            return;
        }

        if (!(event.getEntity() instanceof AbstractHorse)) {
            return;
        }

        AbstractHorse horse = (AbstractHorse) event.getEntity();
        ClaimedHorse claimedHorse = plugin.getHorseStorageManager().getClaimedHorse(horse.getUniqueId());
        if (claimedHorse == null) {
            return;
        }

        // Clearing drops and experience at HIGHEST means later listeners see an empty drop list
        // and zero experience.
        event.getDrops().clear();
        event.setDroppedExp(0);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConfirmedHorseDeath(EntityDeathEvent event) {
        if (event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
            return;
        }

        if (!(event.getEntity() instanceof AbstractHorse horse)) {
            return;
        }

        markClaimedHorseDead(horse);
    }

    private void markClaimedHorseDead(AbstractHorse horse) {
        UUID horseUuid = horse.getUniqueId();
        ClaimedHorse claimedHorse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (claimedHorse == null) {
            return;
        }

        // The isAlive check means a second death event for the same record does nothing, so
        // notices and listing removal happen once.
        if (!claimedHorse.isAlive()) {
            return;
        }

        // The snapshot is taken before the alive flag is cleared, so the stored state reflects the
        // horse at death.
        plugin.getHorseStorageManager().refreshMountSnapshot(horse);
        plugin.getHorseStorageManager().setAliveByHorseUuid(horseUuid, false);
        plugin.getMountRecords().recordDeathNotice(claimedHorse);
        Player owner = plugin.getServer().getPlayer(claimedHorse.getOwnerUuid());
        // An online owner gets the notice at once, through the same delivery path used on join.
        if (owner != null && owner.isOnline()) {
            plugin.getMountRecords().deliverDeathNotices(owner);
        }

        // The listing is dropped so a dead horse cannot be bought; a null listing is tolerated.
        if (plugin.getMarketManager().isHorseListed(horseUuid)) {
            MarketListing listing = plugin.getMarketManager().getListingForHorse(horseUuid);
            if (listing != null) {
                plugin.getMarketManager().removeListing(listing.getListingId());
            }
        }

        plugin.getLogger().info("Marked claimed mount '" + claimedHorse.getDisplayName() + "' in slot #"
            + claimedHorse.getHorseIndex() + " as dead for player " + claimedHorse.getOwnerName() + ".");
    }
}
