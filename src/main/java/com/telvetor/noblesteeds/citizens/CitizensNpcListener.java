/*
 * Routes player clicks for NPC selection and NPC use. While StorageNpcSelectionManager holds a
 * pending selection for a player, a left click cancels it. A right click on an NPC during
 * selection is passed to the manager, and once handled the menu for the pending type is reopened,
 * or the general registration menu when no type is set. Without a pending selection,
 * right-clicking an NPC that carries the NobleSteeds trait opens the menu for its access type.
 * This requires the feature and the per-type NPC switch to be enabled.
 */
package com.telvetor.noblesteeds.citizens;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.NpcAccessType;

import net.citizensnpcs.api.event.NPCRightClickEvent;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public final class CitizensNpcListener implements Listener {

    private final NobleSteedsPlugin plugin;

    public CitizensNpcListener(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerLeftClick(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getStorageNpcSelectionManager().hasPendingSelection(player)) return;

        Action action = event.getAction();
        if (action != Action.LEFT_CLICK_AIR && action != Action.LEFT_CLICK_BLOCK) return;

        // Left click aborts a pending NPC selection and returns to the menu
        event.setCancelled(true);
        // cancelSelection returns the pending type; a null type falls back to the general
        // registration menu.
        NpcAccessType type = plugin.getStorageNpcSelectionManager().cancelSelection(player);
        if (type == null) {
            plugin.getAdminNpcRegistrationMenu().open(player);
        } else {
            plugin.getAdminNpcTypeRegistrationMenu().open(player, type);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onNpcRightClick(NPCRightClickEvent event) {
        Player player = event.getClicker();
        NPC npc = event.getNPC();

        // A pending selection takes precedence over normal NPC use. The click is cancelled even
        // when the manager does not handle it, so no NPC menu opens mid-selection.
        if (plugin.getStorageNpcSelectionManager().hasPendingSelection(player)) {
            event.setCancelled(true);
            // The type is read before handling, so the reopened menu matches it whatever handling
            // does to the pending state.
            NpcAccessType type = plugin.getStorageNpcSelectionManager().getPendingSelectionType(player);
            boolean handled = plugin.getStorageNpcSelectionManager().tryHandleClickedNpc(player, npc);
            if (handled) {
                if (type == null) {
                    plugin.getAdminNpcRegistrationMenu().open(player);
                } else {
                    plugin.getAdminNpcTypeRegistrationMenu().open(player, type);
                }
            }
            return;
        }

        if (npc == null || !npc.hasTrait(NobleSteedsNpcTrait.class)) return;

        NobleSteedsNpcTrait trait = npc.getTrait(NobleSteedsNpcTrait.class);
        NpcAccessType type = trait.getAccessType();
        // The event is cancelled only when a try method returns true. Otherwise Citizens processes
        // the click as usual, and so do types other than these three.
        if (type == NpcAccessType.STORAGE && tryOpenStorageNpc(player)) {
            event.setCancelled(true);
        } else if (type == NpcAccessType.MARKET && tryOpenMarketNpc(player)) {
            event.setCancelled(true);
        } else if (type == NpcAccessType.SHOP && tryOpenShopNpc(player)) {
            event.setCancelled(true);
        }
    }

    private boolean tryOpenStorageNpc(Player player) {
        // The feature switch defaults to on, but the per-type NPC switch defaults to off. Either
        // being off returns false and leaves the click to Citizens. A missing permission returns
        // true, so the click is consumed after the message.
        if (!plugin.getConfig().getBoolean("horse-storage.enabled", true)) return false;
        if (!plugin.getConfig().getBoolean(NpcAccessType.STORAGE.getEnabledPath(), false)) return false;
        if (!player.hasPermission("noblesteeds.storage")) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return true;
        }

        plugin.getHorseStorageMenu().open(player);
        return true;
    }

    private boolean tryOpenMarketNpc(Player player) {
        // Market availability comes from plugin.isMarketFeatureUsable rather than a config key,
        // unlike storage.
        if (!plugin.isMarketFeatureUsable()) return false;
        if (!plugin.getConfig().getBoolean(NpcAccessType.MARKET.getEnabledPath(), false)) return false;
        if (!player.hasPermission("noblesteeds.market")) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return true;
        }

        plugin.getHorseMarketMenu().open(player);
        return true;
    }

    private boolean tryOpenShopNpc(Player player) {
        if (!plugin.isShopFeatureUsable()) return false;
        if (!plugin.getConfig().getBoolean(NpcAccessType.SHOP.getEnabledPath(), false)) return false;
        if (!player.hasPermission("noblesteeds.shop")) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return true;
        }

        plugin.getShopMenu().open(player);
        return true;
    }
}
