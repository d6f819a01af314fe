/*
 * Builds and handles a four-row admin menu that shows the status of the storage, market and shop
 * NPC features and sends clicks on to a per-type menu, the registered NPC list, or the main admin
 * menu. open first requires an available NPC bridge, then fills every slot with panes and places
 * buttons whose lore placeholders are replaced with status text from getStatus. The private holder
 * class is how clicks on this menu are recognized. The click handler cancels the event, checks
 * admin permission and re-checks bridge and economy readiness before handing off, reopening this
 * menu when a requirement is not met.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.NpcAccessType;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The listener must be registered with Bukkit for onInventoryClick to receive clicks.
 */
public final class AdminNpcRegistrationMenu implements Listener {
    private final NobleSteedsPlugin plugin;

    public AdminNpcRegistrationMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        if (plugin.getNpcAccessBridge() == null || !plugin.getNpcAccessBridge().isAvailable()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "ui.npc-disabled"));
            return;
        }
        LanguageManager lang = plugin.getLanguageManager();
        String title = lang.get(player, "gui.admin-npc-registration-title");
        // The holder instance is the marker the click handler looks for; 36 slots are four rows of
        // nine, so slot 4 is the top-row centre and slot 22 the centre of the third row.
        Inventory inventory = Bukkit.createInventory(new AdminNpcRegistrationHolder(), 36, title);
        fill(inventory);

        // When a key is absent, storage defaults to enabled while market and shop default to
        // disabled.
        boolean storageEnabled = plugin.getConfig().getBoolean("horse-storage.npc.enabled", true);
        boolean marketEnabled = plugin.getConfig().getBoolean("market.npc.enabled", false);
        boolean shopEnabled = plugin.getConfig().getBoolean("shop.npc.enabled", false);

        inventory.setItem(4, new ItemBuilder(Material.PLAYER_HEAD)
                .name(lang.get(player, "gui-items.admin-npc-registration.header.name"))
                .lore(replaceStatusPlaceholders(player, lang.getList(player, "gui-items.admin-npc-registration.header.lore"), storageEnabled, marketEnabled, shopEnabled))
                .build());

        inventory.setItem(10, new ItemBuilder(Material.CHEST)
                .name(lang.get(player, "gui-items.admin-npc-registration.storage.name"))
                .lore(replaceSingleStatusPlaceholder(player, lang.getList(player, "gui-items.admin-npc-registration.storage.lore"), NpcAccessType.STORAGE, storageEnabled))
                .build());

        inventory.setItem(12, new ItemBuilder(Material.EMERALD)
                .name(lang.get(player, "gui-items.admin-npc-registration.market.name"))
                .lore(replaceSingleStatusPlaceholder(player, lang.getList(player, "gui-items.admin-npc-registration.market.lore"), NpcAccessType.MARKET, marketEnabled))
                .build());

        inventory.setItem(14, new ItemBuilder(Material.GOLDEN_HORSE_ARMOR)
                .name(lang.get(player, "gui-items.admin-npc-registration.shop.name"))
                .lore(replaceSingleStatusPlaceholder(player, lang.getList(player, "gui-items.admin-npc-registration.shop.lore"), NpcAccessType.SHOP, shopEnabled))
                .build());

        inventory.setItem(16, new ItemBuilder(Material.BOOK)
                .name(lang.get(player, "gui-items.admin-npc-registration.manage.name"))
                .lore(lang.getList(player, "gui-items.admin-npc-registration.manage.lore"))
                .build());

        inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                .name(lang.get(player, "gui-items.admin-npc-registration.back.name"))
                .lore(lang.getList(player, "gui-items.admin-npc-registration.back.lore"))
                .build());

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, AdminNpcRegistrationHolder.class)) {
            return;
        }
        // The event is cancelled as soon as the menu is recognized, so clicks that return early
        // below still move no items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        // Clicks in the player's own inventory stay cancelled but trigger nothing.
        if (!GuiClickUtil.isTopInventoryClick(event, AdminNpcRegistrationHolder.class)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        // Permission is checked on every click, not only when the menu opens; without it the menu
        // is closed.
        if (!plugin.hasAdminToolsPermission(player)) {
            player.closeInventory();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return;
        }

        int raw = event.getRawSlot();
        boolean ready = plugin.getNpcAccessBridge() != null && plugin.getNpcAccessBridge().isAvailable();
        // The back button in slot 22 is left out of this check, so an admin can still leave when
        // the bridge is unavailable. For example, a click on slot 12 with no bridge sends the
        // message and calls open, which then only sends ui.npc-disabled.
        if ((raw == 10 || raw == 12 || raw == 14 || raw == 16) && !ready) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.citizens-required"));
            open(player);
            return;
        }

        if (raw == 10) {
            plugin.getAdminNpcTypeRegistrationMenu().open(player, NpcAccessType.STORAGE);
            return;
        }
        if (raw == 12) {
            // Market needs the economy feature on top of the bridge; the shared message names the
            // type through %type%.
            if (!plugin.isMarketFeatureUsable()) {
                player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.npc-economy-required")
                        .replace("%type%", NpcAccessType.MARKET.getDisplayName()));
                open(player);
                return;
            }
            plugin.getAdminNpcTypeRegistrationMenu().open(player, NpcAccessType.MARKET);
            return;
        }
        if (raw == 14) {
            if (!plugin.isShopFeatureUsable()) {
                player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.npc-economy-required")
                        .replace("%type%", NpcAccessType.SHOP.getDisplayName()));
                open(player);
                return;
            }
            plugin.getAdminNpcTypeRegistrationMenu().open(player, NpcAccessType.SHOP);
            return;
        }
        // Slot 16 opens the registered NPC list without a type, and slot 22 goes back; clicks on
        // pane slots match no branch and do nothing.
        if (raw == 16) {
            plugin.getAdminRegisteredStorageNpcsMenu().open(player);
            return;
        }
        if (raw == 22) {
            plugin.getAdminMainMenu().open(player);
        }
    }

    /**
     * Changes the given list in place and returns it, so the list from getList must support set.
     * Any line may hold any of the three placeholders, and each placeholder is resolved with its
     * own type and flag.
     */
    private List<String> replaceStatusPlaceholders(Player player, List<String> lines, boolean storageEnabled, boolean marketEnabled, boolean shopEnabled) {
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, lines.get(i)
                    .replace("%storage_npc_status%", getStatus(player, NpcAccessType.STORAGE, storageEnabled))
                    .replace("%market_npc_status%", getStatus(player, NpcAccessType.MARKET, marketEnabled))
                    .replace("%shop_npc_status%", getStatus(player, NpcAccessType.SHOP, shopEnabled)));
        }
        return lines;
    }

    private List<String> replaceSingleStatusPlaceholder(Player player, List<String> lines, NpcAccessType type, boolean enabled) {
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, lines.get(i).replace("%npc_status%", getStatus(player, type, enabled)));
        }
        return lines;
    }

    /**
     * Checks run in priority order: a missing bridge overrides everything, then a missing economy
     * for market or shop, then the config flag. For example, market enabled in config but with the
     * economy not usable shows economy-missing.
     */
    private String getStatus(Player player, NpcAccessType type, boolean enabled) {
        if (plugin.getNpcAccessBridge() == null || !plugin.getNpcAccessBridge().isAvailable()) {
            return plugin.getLanguageManager().get(player, "gui-items.status.citizens-missing");
        }
        if (type == NpcAccessType.MARKET && !plugin.isMarketFeatureUsable()) {
            return plugin.getLanguageManager().get(player, "gui-items.status.economy-missing");
        }
        if (type == NpcAccessType.SHOP && !plugin.isShopFeatureUsable()) {
            return plugin.getLanguageManager().get(player, "gui-items.status.economy-missing");
        }
        return plugin.getLanguageManager().get(player, enabled ? "gui-items.status.enabled" : "gui-items.status.disabled");
    }

    /**
     * Every slot gets a pane named with a single space so empty slots show no real name; the
     * buttons placed afterwards overwrite their panes.
     */
    private void fill(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }
    }

    /**
     * Holds no state and returns no inventory; it exists only so GuiClickUtil can tell this menu
     * apart by holder class.
     */
    private static final class AdminNpcRegistrationHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
