/*
 * Clears the cancelled flag on spawns of supported horse types, but only while the global bypass
 * flag is set. The creature-spawn and entity-spawn handlers apply the same three checks in the
 * same order. Because they run with ignoreCancelled false, they see spawns that earlier listeners
 * already cancelled.
 */
package com.telvetor.noblesteeds.listener;

import com.telvetor.noblesteeds.util.MountSpawnProtectionBypass;
import com.telvetor.noblesteeds.util.MountVariantUtil;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntitySpawnEvent;

/**
 * Temporarily lets mounts spawn while {@link com.telvetor.noblesteeds.util.MountSpawnProtectionBypass} is active.
 * Runs at HIGHEST priority to undo cancellations made at lower priorities.
 */
public final class MountSpawnProtectionBypassListener implements Listener {
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // The bypass flag is read on every event; when it is off, spawns are not touched.
        if (!MountSpawnProtectionBypass.isBypassActive()) {
            return;
        }
        if (!(event.getEntity() instanceof AbstractHorse)) {
            return;
        }
        // Horse types that MountVariantUtil does not support keep whatever cancellation earlier
        // listeners set.
        if (!MountVariantUtil.isSupported(event.getEntityType())) {
            return;
        }
        event.setCancelled(false);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (!MountSpawnProtectionBypass.isBypassActive()) {
            return;
        }
        if (!(event.getEntity() instanceof AbstractHorse)) {
            return;
        }
        if (!MountVariantUtil.isSupported(event.getEntityType())) {
            return;
        }
        event.setCancelled(false);
    }
}
