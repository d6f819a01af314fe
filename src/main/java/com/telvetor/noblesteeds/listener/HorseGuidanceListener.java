/*
 * Sends a claim hint when a player tames an unclaimed horse of a supported type. The suggested
 * name comes from the health bar hook's original-name lookup; if that is null or blank, a random
 * name from MountNameUtil is used instead. The name replaces %horse% in the localized hint text.
 */
package com.telvetor.noblesteeds.listener;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.util.MountNameUtil;
import com.telvetor.noblesteeds.util.MountVariantUtil;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityTameEvent;

public final class HorseGuidanceListener implements Listener {
    private final NobleSteedsPlugin plugin;

    public HorseGuidanceListener(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onHorseTame(EntityTameEvent event) {
        if (!(event.getEntity() instanceof AbstractHorse)) {
            return;
        }

        AbstractHorse horse = (AbstractHorse) event.getEntity();
        if (!MountVariantUtil.isSupported(horse.getType())) {
            return;
        }

        AnimalTamer owner = event.getOwner();
        // A tamer that is not a player gets no hint.
        if (!(owner instanceof Player)) {
            return;
        }

        Player player = (Player) owner;
        // Horses that are already claimed get no hint, so re-taming a claimed mount stays silent.
        if (plugin.getHorseStorageManager().isClaimed(horse.getUniqueId())) {
            return;
        }

        String suggestedName = plugin.getHealthBarHook().getOriginalName(horse);
        if (suggestedName == null || suggestedName.trim().isEmpty()) {
            suggestedName = MountNameUtil.getRandomName(plugin);
        }

        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.tame-claim-hint")
            .replace("%horse%", suggestedName));
    }
}
