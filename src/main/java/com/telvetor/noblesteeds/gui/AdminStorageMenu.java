/*
 * Builds a 27-slot admin menu that shows the configured and active storage settings, and reacts to
 * clicks inside it. open reads the current StorageSettings and language strings for the viewing
 * player and fills each lore line through replaceStoragePlaceholders. The click handler identifies
 * the menu by its AdminStorageHolder, cancels every click once the menu is recognised, and checks
 * admin permission again at click time. The reload slot reloads the plugin and calls open again so
 * the lore reflects the new settings, and the back slot hands the player to the admin main menu.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.storage.StorageSettings;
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

public final class AdminStorageMenu implements Listener {

    private final NobleSteedsPlugin plugin;

    public AdminStorageMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        LanguageManager lang = plugin.getLanguageManager();
        String title = lang.get(player, "gui.admin-storage-title");
        // The private holder instance marks this inventory so the click handler's GuiClickUtil
        // checks can tell it apart from other menus sharing the same listener events.
        Inventory inventory = Bukkit.createInventory(new AdminStorageHolder(), 27, title);
        StorageSettings settings = plugin.getStorageSettings();

        // Slots 10, 12, 13 and 14 are information-only, so clicks on them are cancelled and do
        // nothing, while slots 16 and 22 are the two actions handled in onInventoryClick.
        inventory.setItem(10, new ItemBuilder(Material.CHEST)
                .name(lang.get(player, "gui-items.admin-storage.active-storage.name"))
                .lore(replaceStoragePlaceholders(lang.getList(player, "gui-items.admin-storage.active-storage.lore"), settings))
                .build());

        inventory.setItem(12, new ItemBuilder(Material.PAPER)
                .name(lang.get(player, "gui-items.admin-storage.yaml-storage.name"))
                .lore(replaceStoragePlaceholders(lang.getList(player, "gui-items.admin-storage.yaml-storage.lore"), settings))
                .build());

        inventory.setItem(13, new ItemBuilder(Material.IRON_INGOT)
                .name(lang.get(player, "gui-items.admin-storage.sqlite-storage.name"))
                .lore(replaceStoragePlaceholders(lang.getList(player, "gui-items.admin-storage.sqlite-storage.lore"), settings))
                .build());

        inventory.setItem(14, new ItemBuilder(Material.GOLD_INGOT)
                .name(lang.get(player, "gui-items.admin-storage.mysql-storage.name"))
                .lore(replaceStoragePlaceholders(lang.getList(player, "gui-items.admin-storage.mysql-storage.lore"), settings))
                .build());

        inventory.setItem(16, new ItemBuilder(Material.REDSTONE)
                .name(lang.get(player, "gui-items.admin-storage.reload-storage.name"))
                .lore(lang.getList(player, "gui-items.admin-storage.reload-storage.lore"))
                .build());

        inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                .name(lang.get(player, "gui-items.admin-storage.back.name"))
                .lore(lang.getList(player, "gui-items.admin-storage.back.lore"))
                .build());

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, AdminStorageHolder.class)) {
            return;
        }

        // Cancelling before the player and top-inventory checks means a recognised menu never lets
        // an item move, even for clicks the later checks ignore.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, AdminStorageHolder.class)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();

        // Permission is checked on every click, not only when the menu opens, so a player who
        // loses access while it is open is closed out on their next click.
        if (!plugin.hasAdminToolsPermission(player)) {
            player.closeInventory();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return;
        }

        if (event.getRawSlot() == 16) {
            // The reload runs before open so the rebuilt menu reads the reloaded StorageSettings
            // and provider, not the values shown before the click.
            plugin.reloadPlugin();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.reloaded"));
            open(player);
            return;
        }

        if (event.getRawSlot() == 22) {
            plugin.getAdminMainMenu().open(player);
        }
    }

    /**
     * Rewrites each lore line in place in the given list and returns that same list, substituting
     * every storage token on every line. For example, a line "Port: %mysql_port%" with port 3306
     * becomes "Port: 3306". Lines with no tokens pass through unchanged, and the provider is
     * queried again for each line.
     */
    private List<String> replaceStoragePlaceholders(List<String> lore, StorageSettings settings) {
        for (int i = 0; i < lore.size(); i++) {
            lore.set(i, lore.get(i)
                    .replace("%configured_type%", settings.getStorageType().name())
                    .replace("%active_provider%", plugin.getStorageProvider().getStorageType().name())
                    .replace("%provider_available%", String.valueOf(plugin.getStorageProvider().isAvailable()))
                    .replace("%server_id%", plugin.getServerId())
                    .replace("%yaml_folder%", settings.getYamlFolder().getPath())
                    .replace("%sqlite_file%", settings.getSqliteFile().getPath())
                    .replace("%mysql_host%", settings.getMysqlHost())
                    .replace("%mysql_port%", String.valueOf(settings.getMysqlPort()))
                    .replace("%mysql_database%", settings.getMysqlDatabase())
                    .replace("%mysql_username%", settings.getMysqlUsername())
                    .replace("%mysql_ssl%", String.valueOf(settings.isMysqlUseSsl()))
                    .replace("%mysql_table_prefix%", settings.getMysqlTablePrefix()));
        }
        return lore;
    }

    private static final class AdminStorageHolder implements InventoryHolder {
        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
