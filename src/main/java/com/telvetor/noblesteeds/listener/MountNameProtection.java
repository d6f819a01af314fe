/*
 * Keeps claimed, living, unstored mounts showing their saved name instead of a health bar. A
 * repeating timer set up by start() checks every loaded horse, and damage and heal events on
 * claimed horses add one extra check on the next tick. Each check clears the bar through the
 * health bar hook and then reapplies the saved name. When a plugin named HealthBar-Reloaded
 * enables, the hook is refreshed.
 */
package com.telvetor.noblesteeds.listener;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.util.HorseEntityUtil;

import org.bukkit.World;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.scheduler.BukkitTask;

public final class MountNameProtection implements Listener {
    private final NobleSteedsPlugin plugin;
    /**
     * Holds the running timer, or null when none is running.
     */
    private BukkitTask task;

    public MountNameProtection(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Calling stop first means a repeated start never leaves two timers running.
        stop();
        // First run after 1 tick, then every 5 ticks, which is about four times a second at 20
        // ticks per second.
        task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::protectLoadedMounts, 1L, 5L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
        }
        task = null;
    }

    public void protectLoadedMounts() {
        for (World world : plugin.getServer().getWorlds()) {
            for (AbstractHorse mount : world.getEntitiesByClass(AbstractHorse.class)) {
                protect(mount);
            }
        }
    }

    public void protect(AbstractHorse mount) {
        if (!mount.isValid() || mount.isDead()) {
            return;
        }

        ClaimedHorse saved = plugin.getHorseStorageManager().getClaimedHorse(mount.getUniqueId());
        if (saved == null || !saved.isAlive() || saved.isStored()) {
            return;
        }

        // The bar is cleared before the name is applied so the saved name is what remains visible.
        plugin.getHealthBarHook().clearBar(mount);
        HorseEntityUtil.applySavedMountName(mount, saved);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        afterHealthChange(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeal(EntityRegainHealthEvent event) {
        afterHealthChange(event.getEntity());
    }

    private void afterHealthChange(Entity entity) {
        if (!(entity instanceof AbstractHorse mount)) {
            return;
        }
        if (plugin.getHorseStorageManager().getClaimedHorse(entity.getUniqueId()) == null) {
            return;
        }

        // Deferred one tick so the check runs after the damage or heal has been applied.
        plugin.getServer().getScheduler().runTask(plugin, () -> protect(mount));
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        // The plugin name must match exactly, including case.
        if (event.getPlugin().getName().equals("HealthBar-Reloaded")) {
            plugin.getHealthBarHook().refresh();
        }
    }
}
