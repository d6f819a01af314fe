/*
 * Draws the admin hub menu and sends each button click to the matching admin submenu, to a plugin
 * reload, or to a refusal message. The market, shop and NPC buttons change their text depending on
 * whether that feature can be used. The click handler checks the same conditions again before
 * opening the submenu. Clicks reach the handler through the AdminMainHolder marker type.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Top-level admin menu that links to mounts, market, shop, NPC registration, plugin reload and storage settings.
 */
public final class AdminMainMenu implements Listener {

    private final NobleSteedsPlugin plugin;

    public AdminMainMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(player, "gui.admin-title");
        // A four-row (36-slot) inventory, filled with panes, with buttons on slots 10, 12, 14, 16
        // and 22, and storage settings on 24.
        Inventory inventory = Bukkit.createInventory(new AdminMainHolder(), 36, title);
        fill(inventory);
        // Read once per open and used for both the market button's name and its lore.
        boolean marketAvailable = plugin.isMarketFeatureUsable();

        inventory.setItem(10, new ItemBuilder(Material.SADDLE)
                .name(language.get(player, "gui-items.admin-main.player-mounts.name"))
                .lore(language.getList(player, "gui-items.admin-main.player-mounts.lore"))
                .build());
        // When the market is unavailable, both the name and the lore switch to the unavailable
        // keys. The shop and NPC buttons below keep their names and switch only their lore.
        inventory.setItem(12, new ItemBuilder(Material.EMERALD)
                .name(language.get(player, marketAvailable
                        ? "gui-items.admin-main.market-management.name"
                        : "gui-items.admin-main.market-unavailable.name"))
                .lore(language.getList(player, marketAvailable
                        ? "gui-items.admin-main.market-management.lore"
                        : "gui-items.admin-main.market-unavailable.lore"))
                .build());
        inventory.setItem(14, new ItemBuilder(Material.GOLDEN_HORSE_ARMOR)
                .name(language.get(player, "gui-items.admin-main.shop-management.name"))
                .lore(language.getList(player, plugin.isShopFeatureUsable()
                        ? "gui-items.admin-main.shop-management.lore"
                        : "ui.currency-disabled-lore"))
                .build());
        // The bridge is null-checked before asking whether it is available, so the menu still
        // draws when there is no NPC bridge.
        inventory.setItem(16, new ItemBuilder(Material.PLAYER_HEAD)
                .name(language.get(player, "gui-items.admin-main.npc-registration.name"))
                .lore(language.getList(player, plugin.getNpcAccessBridge() != null && plugin.getNpcAccessBridge().isAvailable()
                        ? "gui-items.admin-main.npc-registration.lore"
                        : "ui.npc-disabled-lore"))
                .build());
        inventory.setItem(22, new ItemBuilder(Material.REDSTONE)
                .name(language.get(player, "gui-items.admin-main.reload-plugin.name"))
                .lore(language.getList(player, "gui-items.admin-main.reload-plugin.lore"))
                .build());
        inventory.setItem(24, new ItemBuilder(Material.CHEST).name(language.get(player, "gui-items.admin-main.storage-settings.name"))
                .lore(language.getList(player, "gui-items.admin-main.storage-settings.lore")).build());
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, AdminMainHolder.class)) {
            return;
        }
        // All clicks in this menu are cancelled once it is recognised, whoever clicks and
        // wherever.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (!GuiClickUtil.isTopInventoryClick(event, AdminMainHolder.class)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        LanguageManager language = plugin.getLanguageManager();
        // Admin permission is checked again on each click, so a player who loses it while the menu
        // is open is closed out.
        if (!plugin.hasAdminToolsPermission(player)) {
            player.closeInventory();
            player.sendMessage(language.getPrefixed(player, "general.no-permission"));
            return;
        }

        // The click-time market check reads the market.enabled flag, defaulting to true, together
        // with the economy hook's availability, rather than calling isMarketFeatureUsable.
        boolean marketAvailable = plugin.getConfig().getBoolean("market.enabled", true) && plugin.getEconomyHook().isAvailable();
        int slot = event.getRawSlot();
        if (slot == 10) {
            plugin.getAdminClaimedHorsesMenu().open(player);
        } else if (slot == 12) {
            if (!marketAvailable) {
                player.sendMessage(language.getPrefixed(player, "ui.currency-disabled"));
                return;
            }
            plugin.getAdminMarketMenu().open(player);
        } else if (slot == 14) {
            if (!plugin.isShopFeatureUsable()) {
                player.sendMessage(language.getPrefixed(player, "ui.currency-disabled"));
                return;
            }
            plugin.getAdminShopMenu().open(player);
        } else if (slot == 16) {
            if (plugin.getNpcAccessBridge() == null || !plugin.getNpcAccessBridge().isAvailable()) {
                player.sendMessage(language.getPrefixed(player, "ui.npc-disabled"));
                return;
            }
            plugin.getAdminNpcRegistrationMenu().open(player);
        } else if (slot == 22) {
            // After the reload the menu is reopened, so the button states reflect the reloaded
            // config and hooks.
            plugin.reloadPlugin();
            player.sendMessage(language.getPrefixed(player, "general.reloaded"));
            open(player);
        } else if (slot == 24) {
            plugin.getAdminStorageMenu().open(player);
        }
    }

    /**
     * Puts a blank-named pane in every slot, so unused slots show nothing clickable and match no
     * branch in the click handler.
     */
    private void fill(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }
    }

    /**
     * A stateless marker that lets the click handler recognise this menu's inventories.
     * getInventory returns null.
     */
    private static final class AdminMainHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
