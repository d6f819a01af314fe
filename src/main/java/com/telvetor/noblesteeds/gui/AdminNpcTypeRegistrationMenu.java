/*
 * Runs the admin menu for a single NPC access type: it shows the type's enabled status and
 * registered NPC count, and it handles clicks that toggle the type's enabled config key, start
 * register or deregister selection, open the registered list, or return to the overview menu. The
 * holder stores the type, so the click handler reads it back from the open inventory instead of
 * keeping per-player state. A toggle writes and saves the config, reloads the plugin, and then
 * rebuilds this menu so it shows the new value.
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

public final class AdminNpcTypeRegistrationMenu implements Listener {
    private final NobleSteedsPlugin plugin;

    public AdminNpcTypeRegistrationMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player, NpcAccessType type) {
        // A null player or type returns without opening anything.
        if (player == null || type == null) return;
        LanguageManager lang = plugin.getLanguageManager();
        String title = lang.get(player, "gui.admin-npc-type-title").replace("%type%", type.getDisplayName());
        Inventory inventory = Bukkit.createInventory(new AdminNpcTypeRegistrationHolder(type), 36, title);
        fill(inventory);

        // The flag defaults to false for every type when its key is absent.
        boolean enabled = plugin.getConfig().getBoolean(type.getEnabledPath(), false);
        // The count is the number of registered ids for this type, and the same number goes into
        // every lore list below.
        int registeredCount = plugin.getStorageNpcSelectionManager().getRegisteredIds(type).size();

        inventory.setItem(4, new ItemBuilder(Material.PLAYER_HEAD)
                .name(lang.get(player, "gui-items.admin-npc-type.header.name").replace("%type%", type.getDisplayName()))
                .lore(replacePlaceholders(player, lang.getList(player, "gui-items.admin-npc-type.header.lore"), type, enabled, registeredCount))
                .build());

        // The current state picks both the icon and the text keys: lime dye with the enabled-name
        // and enabled-lore keys when on, gray dye with the disabled ones when off.
        inventory.setItem(10, new ItemBuilder(enabled ? Material.LIME_DYE : Material.GRAY_DYE)
                .name(lang.get(player, enabled
                        ? "gui-items.admin-npc-type.toggle.enabled-name"
                        : "gui-items.admin-npc-type.toggle.disabled-name").replace("%type%", type.getDisplayName()))
                .lore(replacePlaceholders(player, lang.getList(player, enabled
                        ? "gui-items.admin-npc-type.toggle.enabled-lore"
                        : "gui-items.admin-npc-type.toggle.disabled-lore"), type, enabled, registeredCount))
                .build());

        inventory.setItem(12, new ItemBuilder(Material.EMERALD)
                .name(lang.get(player, "gui-items.admin-npc-type.register.name").replace("%type%", type.getDisplayName()))
                .lore(replacePlaceholders(player, lang.getList(player, "gui-items.admin-npc-type.register.lore"), type, enabled, registeredCount))
                .build());

        inventory.setItem(14, new ItemBuilder(Material.REDSTONE)
                .name(lang.get(player, "gui-items.admin-npc-type.deregister.name").replace("%type%", type.getDisplayName()))
                .lore(replacePlaceholders(player, lang.getList(player, "gui-items.admin-npc-type.deregister.lore"), type, enabled, registeredCount))
                .build());

        inventory.setItem(16, new ItemBuilder(Material.BOOK)
                .name(lang.get(player, "gui-items.admin-npc-type.manage.name").replace("%type%", type.getDisplayName()))
                .lore(replacePlaceholders(player, lang.getList(player, "gui-items.admin-npc-type.manage.lore"), type, enabled, registeredCount))
                .build());

        inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                .name(lang.get(player, "gui-items.admin-npc-type.back.name"))
                .lore(lang.getList(player, "gui-items.admin-npc-type.back.lore"))
                .build());

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, AdminNpcTypeRegistrationHolder.class)) {
            return;
        }
        // The event is cancelled before the player and slot checks, so no click inside this menu
        // moves items.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (!GuiClickUtil.isTopInventoryClick(event, AdminNpcTypeRegistrationHolder.class)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        // Permission is checked again on every click; without it the menu is closed and nothing
        // else runs.
        if (!plugin.hasAdminToolsPermission(player)) {
            player.closeInventory();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return;
        }
        // The type comes from the holder of the open top inventory; if that holder cannot be
        // found, the click is ignored.
        AdminNpcTypeRegistrationHolder holder = GuiClickUtil.getTopHolder(event, AdminNpcTypeRegistrationHolder.class);
        if (holder == null) return;

        NpcAccessType type = holder.getType();
        int raw = event.getRawSlot();
        // Raw slot 31 is exempt from this readiness check and the economy checks below. Any other
        // slot, panes included, needs the bridge; a click without it sends the admin back to the
        // overview menu.
        boolean ready = raw == 31 || (plugin.getNpcAccessBridge() != null && plugin.getNpcAccessBridge().isAvailable());
        if (!ready) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.citizens-required"));
            plugin.getAdminNpcRegistrationMenu().open(player);
            return;
        }
        // These economy checks follow the same order as the status text, so the rules that grey
        // out a type also block its actions.
        if (raw != 31 && type == NpcAccessType.MARKET && !plugin.isMarketFeatureUsable()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.npc-economy-required").replace("%type%", type.getDisplayName()));
            plugin.getAdminNpcRegistrationMenu().open(player);
            return;
        }
        if (raw != 31 && type == NpcAccessType.SHOP && !plugin.isShopFeatureUsable()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.npc-economy-required").replace("%type%", type.getDisplayName()));
            plugin.getAdminNpcRegistrationMenu().open(player);
            return;
        }

        // Flips the stored value, for example false to true, and saves it before the reload runs.
        // The menu is reopened last so its icon and lore read the value that was just written.
        if (raw == 10) {
            boolean enabled = plugin.getConfig().getBoolean(type.getEnabledPath(), false);
            boolean newValue = !enabled;
            plugin.getConfig().set(type.getEnabledPath(), newValue);
            plugin.saveConfig();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, newValue ? "admin.npc-access-enabled" : "admin.npc-access-disabled")
                    .replace("%type%", type.getDisplayName()));
            plugin.reloadPlugin();
            open(player, type);
        } else if (raw == 12) {
            // The selection manager takes over from here; nothing in this branch closes the
            // inventory.
            plugin.getStorageNpcSelectionManager().startRegisterSelection(player, type);
        } else if (raw == 14) {
            plugin.getStorageNpcSelectionManager().startDeregisterSelection(player, type);
        } else if (raw == 16) {
            // The registered list is opened without a type, the same way the overview menu opens
            // it.
            plugin.getAdminRegisteredStorageNpcsMenu().open(player);
        } else if (raw == 22) {
            plugin.getAdminNpcRegistrationMenu().open(player);
        }
    }

    /**
     * Works out the status text once per call, in the same priority as the overview menu: bridge,
     * then economy for market or shop, then the flag. It then replaces three placeholders in place
     * in the given list; for example, a registeredCount of 3 turns %registered_count% into "3".
     */
    private List<String> replacePlaceholders(Player player, List<String> lines, NpcAccessType type, boolean enabled, int registeredCount) {
        String status;
        if (plugin.getNpcAccessBridge() == null || !plugin.getNpcAccessBridge().isAvailable()) {
            status = plugin.getLanguageManager().get(player, "gui-items.status.citizens-missing");
        } else if (type == NpcAccessType.MARKET && !plugin.isMarketFeatureUsable()) {
            status = plugin.getLanguageManager().get(player, "gui-items.status.economy-missing");
        } else if (type == NpcAccessType.SHOP && !plugin.isShopFeatureUsable()) {
            status = plugin.getLanguageManager().get(player, "gui-items.status.economy-missing");
        } else {
            status = plugin.getLanguageManager().get(player, enabled ? "gui-items.status.enabled" : "gui-items.status.disabled");
        }
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, lines.get(i)
                    .replace("%type%", type.getDisplayName())
                    .replace("%npc_status%", status)
                    .replace("%registered_count%", String.valueOf(registeredCount)));
        }
        return lines;
    }

    /**
     * Fills every slot with a blank-named pane before the buttons overwrite their own slots.
     */
    private void fill(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) inventory.setItem(i, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
    }

    /**
     * Carries the type for this menu instance and returns no inventory; GuiClickUtil uses the
     * class to recognize the menu, and the click handler reads the type from it.
     */
    private static final class AdminNpcTypeRegistrationHolder implements InventoryHolder {
        private final NpcAccessType type;
        private AdminNpcTypeRegistrationHolder(NpcAccessType type) { this.type = type; }
        private NpcAccessType getType() { return type; }
        @Override public Inventory getInventory() { return null; }
    }
}
