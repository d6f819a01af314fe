/*
 * Shows admins a paged six-row chest with one saddle item per entry in the storage manager's
 * claimed-horse owner map, placed in the 21 inner slots. open builds the inventory, clamps the
 * requested page and records each owner's slot in an AdminPlayerSelectHolder. onInventoryClick
 * reads that holder back to change page, return to the admin main menu, or open the clicked
 * owner's mounts menu. The holder is the only state shared between drawing a page and handling its
 * clicks.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminClaimedHorsesMenu implements Listener {

    /**
     * Three rows of seven slots inside the glass border, so each page holds 21 owners. The page
     * maths in open and getMaxPage depends on this length.
     */
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    private final NobleSteedsPlugin plugin;

    public AdminClaimedHorsesMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int page) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(player, "gui.admin-horses-title");
        AdminPlayerSelectHolder holder = new AdminPlayerSelectHolder(page);
        Inventory inventory = Bukkit.createInventory(holder, 54, title);
        fillBorder(inventory);

        // Owners are paged by their position in this list, so a page shows whatever order the
        // owner map's entry set yields at the time of opening.
        List<Map.Entry<UUID, String>> owners = new ArrayList<>(plugin.getHorseStorageManager().getClaimedHorseOwners().entrySet());
        int maxPage = getMaxPage(owners.size());
        // Out-of-range requests are pulled back into range. With 30 owners, maxPage is 1, so page
        // 5 becomes 1 and page -1 becomes 0.
        int safePage = Math.max(0, Math.min(page, maxPage));
        // The clamped page is stored so that later page-button clicks step from the page actually
        // shown.
        holder.setPage(safePage);

        if (owners.isEmpty()) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(language.get(player, "gui-items.admin-claimed-horses.no-players.name"))
                    .lore(language.getList(player, "gui-items.admin-claimed-horses.no-players.lore"))
                    .build());
        } else {
            // For page 1 with 30 owners, start is 21 and end is 30, so nine owners fill
            // CONTENT_SLOTS[0..8].
            int start = safePage * CONTENT_SLOTS.length;
            int end = Math.min(start + CONTENT_SLOTS.length, owners.size());
            for (int i = start; i < end; i++) {
                int guiSlot = CONTENT_SLOTS[i - start];
                UUID ownerUuid = owners.get(i).getKey();
                String ownerName = owners.get(i).getValue();
                // A null or blank stored name falls back to the localized unknown-owner text, both
                // on the item and in the holder.
                String ownerDisplayName = ownerName == null || ownerName.trim().isEmpty()
                        ? language.get(player, "gui-items.admin-claimed-horses.unknown-owner")
                        : ownerName;

                int horseCount = plugin.getHorseStorageManager().getClaimedHorseCount(ownerUuid);
                ClaimedHorse favorite = plugin.getHorseStorageManager().getFavoriteHorse(ownerUuid);
                String favoriteDisplayName = favorite == null
                        ? language.get(player, "gui-items.status.none")
                        : "&f" + favorite.getDisplayName();

                // Recording the owner per slot lets the click handler resolve a slot without
                // rereading storage. Border slots and unused slots get no entry.
                holder.setOwner(guiSlot, ownerUuid, ownerDisplayName);
                inventory.setItem(guiSlot, new ItemBuilder(Material.SADDLE)
                        .name(language.get(player, "gui-items.admin-claimed-horses.player.name").replace("%player%", ownerDisplayName))
                        .lore(replaceOwnerPlaceholders(language.getList(player, "gui-items.admin-claimed-horses.player.lore"),
                                ownerDisplayName,
                                horseCount,
                                favoriteDisplayName))
                        .build());
            }
        }

        inventory.setItem(49, new ItemBuilder(Material.BARRIER)
                .name(language.get(player, "gui-items.admin-claimed-horses.back.name"))
                .lore(language.getList(player, "gui-items.admin-claimed-horses.back.lore"))
                .build());
        // Both page buttons are placed even when there is no page in that direction. Their lore
        // shows availability, and clicking past either end just redraws a clamped page.
        inventory.setItem(45, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.admin-claimed-horses.previous-page.name"))
                .lore(replacePagePlaceholders(player,
                        language.getList(player, "gui-items.admin-claimed-horses.previous-page.lore"),
                        safePage,
                        maxPage))
                .build());
        inventory.setItem(53, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.admin-claimed-horses.next-page.name"))
                .lore(replacePagePlaceholders(player,
                        language.getList(player, "gui-items.admin-claimed-horses.next-page.lore"),
                        safePage,
                        maxPage))
                .build());
        player.openInventory(inventory);
    }

    /**
     * All clicks in this menu are cancelled before any other check, so items cannot be taken even
     * by non-players or by clicks outside the top inventory. Permission is checked again on each
     * click, not only when the menu is opened.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, AdminPlayerSelectHolder.class)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (!GuiClickUtil.isTopInventoryClick(event, AdminPlayerSelectHolder.class)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        if (!plugin.hasAdminToolsPermission(player)) {
            player.closeInventory();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return;
        }

        AdminPlayerSelectHolder holder = GuiClickUtil.getTopHolder(event, AdminPlayerSelectHolder.class);
        if (holder == null) {
            return;
        }

        int slot = event.getRawSlot();
        if (slot == 49) {
            plugin.getAdminMainMenu().open(player);
            return;
        }
        if (slot == 45) {
            // From page 0 this requests -1, which open clamps back to 0.
            open(player, holder.getPage() - 1);
            return;
        }
        if (slot == 53) {
            open(player, holder.getPage() + 1);
            return;
        }

        UUID ownerUuid = holder.getOwner(slot);
        String ownerName = holder.getOwnerName(slot);
        // A slot with no recorded owner, such as a pane or an empty content slot, does nothing.
        if (ownerUuid == null) {
            return;
        }

        plugin.getAdminPlayerMountsMenu().open(player, ownerUuid, ownerName == null
                ? plugin.getLanguageManager().get(player, "gui-items.admin-claimed-horses.unknown-owner")
                : ownerName);
    }

    /**
     * Rewrites the given list in place and returns the same list.
     */
    private List<String> replaceOwnerPlaceholders(List<String> lines, String ownerName, int horseCount, String favoriteName) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%player%", ownerName)
                    .replace("%horse_count%", String.valueOf(horseCount))
                    .replace("%favorite%", favoriteName));
        }
        return lines;
    }

    /**
     * Pages are stored 0-based and shown 1-based. On page 0 of 0 the lore reads 1 of 1, and both
     * statuses are unavailable.
     */
    private List<String> replacePagePlaceholders(Player player, List<String> lines, int page, int maxPage) {
        LanguageManager language = plugin.getLanguageManager();
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1))
                    .replace("%previous_status%", page > 0
                            ? language.get(player, "gui-items.admin-claimed-horses.page.available")
                            : language.get(player, "gui-items.admin-claimed-horses.page.unavailable"))
                    .replace("%next_status%", page < maxPage
                            ? language.get(player, "gui-items.admin-claimed-horses.page.available")
                            : language.get(player, "gui-items.admin-claimed-horses.page.unavailable")));
        }
        return lines;
    }

    /**
     * Returns the last 0-based page index: 21 owners give 0, 22 give 1, and zero owners still give
     * one empty page 0.
     */
    private int getMaxPage(int size) {
        if (size <= 0) {
            return 0;
        }
        return (size - 1) / CONTENT_SLOTS.length;
    }

    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // Covers the top row, the bottom row (slots 45-53) and the left and right columns. The
            // navigation items placed later replace the panes at 45, 49 and 53.
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            }
        }
    }

    /**
     * Per-inventory state for one opened page: the page number and which owner UUID and display
     * name sit in each slot. getInventory returns null, so the holder serves only to mark and
     * carry this state.
     */
    private static final class AdminPlayerSelectHolder implements InventoryHolder {
        private int page;
        private final Map<Integer, UUID> ownersBySlot = new HashMap<>();
        private final Map<Integer, String> ownerNamesBySlot = new HashMap<>();

        private AdminPlayerSelectHolder(int page) {
            this.page = page;
        }

        private int getPage() {
            return page;
        }

        private void setPage(int page) {
            this.page = page;
        }

        private void setOwner(int slot, UUID ownerUuid, String ownerName) {
            this.ownersBySlot.put(slot, ownerUuid);
            this.ownerNamesBySlot.put(slot, ownerName);
        }

        private UUID getOwner(int slot) {
            return this.ownersBySlot.get(slot);
        }

        private String getOwnerName(int slot) {
            return this.ownerNamesBySlot.get(slot);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
