package com.telvetor.noblesteeds.listener;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.util.HorseEntityUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * When a player leaves, each of their living mounts with auto-stable on is sent to its stable, the
 * same way as "send to stable". Nothing is sent to the player, who has gone.
 */
public final class AutoStableLogoutListener implements Listener {
    private final NobleSteedsPlugin plugin;

    public AutoStableLogoutListener(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        if (!plugin.isAutoStableFeatureEnabled()) {
            return;
        }
        UUID owner = event.getPlayer().getUniqueId();
        for (ClaimedHorse horse : plugin.getHorseStorageManager().getHorsesForOwner(owner)) {
            if (!sendable(horse, owner)) {
                continue;
            }
            World world = Bukkit.getWorld(horse.getWorldName());
            if (world == null) {
                continue;
            }
            UUID mountUuid = horse.getHorseUuid();
            // The record is read again at teleport time, because the teleport is asynchronous. The
            // owner is offline by then, so being online is not required.
            HorseEntityUtil.teleportClaimedMountAsync(plugin, horse,
                    new Location(world, horse.getX(), horse.getY(), horse.getZ()),
                    () -> sendable(plugin.getHorseStorageManager().getClaimedHorse(mountUuid), owner)
            ).whenComplete((mount, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                ClaimedHorse latest = plugin.getHorseStorageManager().getClaimedHorse(mountUuid);
                if (throwable != null || mount == null || latest == null) {
                    return;
                }
                plugin.getHorseStorageManager().setAtStable(owner, latest.getHorseIndex(), true);
                plugin.getHorseStorageManager().refreshMountSnapshot(mount);
            }));
        }
    }

    private boolean sendable(ClaimedHorse horse, UUID owner) {
        return horse != null && horse.getOwnerUuid().equals(owner) && horse.isAlive() && !horse.isStored()
                && horse.hasStable() && plugin.getAutoStableManager().isEnabled(horse.getHorseUuid())
                && !plugin.getMarketManager().isHorseListed(horse.getHorseUuid());
    }
}
