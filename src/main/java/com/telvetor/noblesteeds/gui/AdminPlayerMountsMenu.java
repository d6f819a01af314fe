/*
 * Builds a 36-slot admin view of one player's mounts and routes clicks from it. open fills every
 * slot with blank panes, then places a summary, an active-mounts button, a stored-mounts button
 * and a back button, each localised for the viewing admin. The owner's UUID and name travel on the
 * inventory holder, so onInventoryClick can recover whose mounts are shown and pass them to the
 * active or stored submenus. The back button returns to the claimed-horses list, which takes no
 * owner.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminPlayerMountsMenu implements Listener {

    private final NobleSteedsPlugin plugin;

    public AdminPlayerMountsMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player admin, UUID ownerUuid, String ownerName) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(admin, "gui.admin-player-options-title")
                .replace("%player%", ownerName);
        Inventory inventory = Bukkit.createInventory(
                new AdminPlayerMountsHolder(ownerUuid, ownerName),
                36,
                title
        );
        // Panes go in first so the four items set below overwrite their slots and every other slot
        // shows filler.
        fill(inventory);

        // Counts are read once when the menu opens, so the view does not change until it is opened
        // again.
        int activeCount = plugin.getHorseStorageManager().getClaimedHorseCount(ownerUuid);
        int storedCount = plugin.getHorseStorageManager().getStoredHorseCount(ownerUuid);
        int activeLimit = plugin.getClaimLimit(ownerUuid);
        // Clamped at zero so an owner above their limit shows no free slots instead of a negative
        // number; for example limit 3 with 5 active gives max(0, -2) = 0.
        int availableActive = Math.max(0, activeLimit - activeCount);

        inventory.setItem(4, new ItemBuilder(Material.NETHER_STAR)
                .name(language.get(admin, "gui-items.admin-player-mounts.summary.name")
                        .replace("%player%", ownerName))
                .lore(replacePlaceholders(language.getList(admin, "gui-items.admin-player-mounts.summary.lore"),
                        ownerName, activeCount, storedCount, activeLimit, availableActive))
                .build());
        inventory.setItem(11, new ItemBuilder(Material.SADDLE)
                .name(language.get(admin, "gui-items.admin-player-mounts.active.name"))
                .lore(replacePlaceholders(language.getList(admin, "gui-items.admin-player-mounts.active.lore"),
                        ownerName, activeCount, storedCount, activeLimit, availableActive))
                .build());
        inventory.setItem(15, new ItemBuilder(Material.CHEST)
                .name(language.get(admin, "gui-items.admin-player-mounts.stored.name"))
                .lore(replacePlaceholders(language.getList(admin, "gui-items.admin-player-mounts.stored.lore"),
                        ownerName, activeCount, storedCount, activeLimit, availableActive))
                .build());
        inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                .name(language.get(admin, "gui-items.admin-player-mounts.back.name"))
                .lore(language.getList(admin, "gui-items.admin-player-mounts.back.lore"))
                .build());

        admin.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, AdminPlayerMountsHolder.class)) {
            return;
        }

        // Cancelled before the player and top-inventory checks, so no click that reaches this
        // point can move items, including clicks in the admin's own inventory below the view.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, AdminPlayerMountsHolder.class)) {
            return;
        }

        Player admin = (Player) event.getWhoClicked();
        // Permission is checked on every click, not only when the menu opened, so an admin who
        // loses it while the view is open is shut out on the next click.
        if (!plugin.hasAdminToolsPermission(admin)) {
            admin.closeInventory();
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "general.no-permission"));
            return;
        }

        AdminPlayerMountsHolder holder = GuiClickUtil.getTopHolder(event, AdminPlayerMountsHolder.class);
        if (holder == null) {
            return;
        }

        // Raw slots 11, 15 and 22 match the items placed by open; any other slot is filler and
        // does nothing.
        int slot = event.getRawSlot();
        if (slot == 11) {
            plugin.getAdminPlayerHorsesMenu().open(admin, holder.getOwnerUuid(), holder.getOwnerName());
            return;
        }

        if (slot == 15) {
            plugin.getAdminPlayerStoredHorsesMenu().open(admin, holder.getOwnerUuid(), holder.getOwnerName());
            return;
        }

        if (slot == 22) {
            plugin.getAdminClaimedHorsesMenu().open(admin);
        }
    }

    /**
     * Rewrites each line of the given list in place and returns that same list, so the list passed
     * in from the language manager is changed, not copied.
     */
    private List<String> replacePlaceholders(List<String> lines,
                                             String ownerName,
                                             int activeCount,
                                             int storedCount,
                                             int activeLimit,
                                             int availableActive) {
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, lines.get(i)
                    .replace("%player%", ownerName)
                    .replace("%active_count%", String.valueOf(activeCount))
                    .replace("%stored_count%", String.valueOf(storedCount))
                    .replace("%max_active%", String.valueOf(activeLimit))
                    .replace("%available_active%", String.valueOf(availableActive)));
        }
        return lines;
    }

    private void fill(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                    .name(" ")
                    .build());
        }
    }

    /**
     * Carries the owner's UUID and name from open to the click handler; both are fixed when the
     * holder is built.
     */
    private static final class AdminPlayerMountsHolder implements InventoryHolder {

        private final UUID ownerUuid;
        private final String ownerName;

        private AdminPlayerMountsHolder(UUID ownerUuid, String ownerName) {
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
        }

        private UUID getOwnerUuid() {
            return ownerUuid;
        }

        private String getOwnerName() {
            return ownerName;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
