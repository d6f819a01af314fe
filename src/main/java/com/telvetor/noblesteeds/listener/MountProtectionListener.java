/*
 * Decides whether damage to a claimed horse is cancelled, at HIGH priority and only for events not
 * already cancelled. The attacker is the damaging entity, or the shooter if that entity is a
 * projectile. Non-player damage is cancelled only when environmental-damage is enabled, which it
 * is not by default. Damage from a non-admin player is cancelled when player-damage is enabled,
 * unless the player has access and allow-shared-player-damage is also enabled.
 */
package com.telvetor.noblesteeds.listener;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public final class MountProtectionListener implements Listener {
    private final NobleSteedsPlugin plugin;

    public MountProtectionListener(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void damage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof AbstractHorse)) {
            return;
        }

        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(event.getEntity().getUniqueId());
        if (horse == null) {
            return;
        }

        // May be an entity or a non-entity projectile source such as a dispenser
        Object attacker = null;
        if (event instanceof EntityDamageByEntityEvent) {
            EntityDamageByEntityEvent byEntity = (EntityDamageByEntityEvent) event;
            attacker = byEntity.getDamager();
            if (attacker instanceof Projectile) {
                Projectile projectile = (Projectile) attacker;
                // The shooter may be null or a block source; either fails the player check below
                // and counts as environmental damage.
                attacker = projectile.getShooter();
            }
        }

        if (!(attacker instanceof Player)) {
            if (plugin.getConfig().getBoolean("horse-management.protection.environmental-damage", false)) {
                event.setCancelled(true);
            }
            return;
        }

        Player player = (Player) attacker;
        // A player has access as the owner, through the public share flag, or through a per-player
        // share.
        boolean access = horse.getOwnerUuid().equals(player.getUniqueId())
            || horse.isShared()
            || plugin.getHorseShareManager().isSharedWith(horse.getHorseUuid(), player.getUniqueId());
        // With player-damage on and allow-shared off, even the owner cannot hurt the horse,
        // because access alone is no exemption. With both settings on, the owner may hit it but a
        // stranger is blocked.
        if (!player.hasPermission("noblesteeds.admin")
            && plugin.getConfig().getBoolean("horse-management.protection.player-damage", false)
            && (!access || !plugin.getConfig().getBoolean("horse-management.protection.allow-shared-player-damage", false))) {
            event.setCancelled(true);
        }
    }
}
