/*
 * Builds a paged 54-slot chest menu that lists a player's stored horses so one can be chosen for a
 * market listing, and handles clicks on it. open fills a glass border and draws a header, then
 * places up to 28 horses per page in the inner slots. Only horses that are alive and not already
 * listed are recorded in the StoredListHolder's slot map. onInventoryClick reads that holder back:
 * slot 45 goes back, slots 48 and 50 turn the page, and a recorded horse slot is rechecked against
 * storage and the market before the price menu opens with the configured default price.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.rarity.HorseRarity;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MountVariantUtil;
import com.telvetor.noblesteeds.util.StatBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class MarketListStoredHorseMenu implements Listener {
    /**
     * The 28 inner cells of the 6x9 grid, rows 1 to 4 and columns 1 to 7, which fillBorder never
     * covers; the horse at list index i on a page goes to CONTENT_SLOTS[i - start].
     */
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final NobleSteedsPlugin plugin;

    public MarketListStoredHorseMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        open(player, 0);
    }

    /**
     * page may be out of range, such as -1 from pressing previous on the first page or maxPage + 1
     * from pressing next on the last. It is clamped below, so paging past either end just redraws
     * the nearest valid page.
     */
    public void open(Player player, int page) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(player, "gui.market-list-stored-title");
        // The holder must exist before the inventory because createInventory binds it, and the
        // click handler recognises this menu by the holder's type.
        StoredListHolder holder = new StoredListHolder(player.getUniqueId(), page);
        Inventory inventory = Bukkit.createInventory(holder, 54, title);
        fillBorder(inventory);

        List<ClaimedHorse> storedHorses = plugin.getHorseStorageManager().getStoredHorsesForOwner(player.getUniqueId());
        int maxPage = getMaxPage(storedHorses.size());
        // Example: 30 horses give maxPage 1, so a request for page 5 becomes 1 and a request for
        // -1 becomes 0.
        int safePage = Math.max(0, Math.min(page, maxPage));
        // The holder was built with the raw requested page, so it is overwritten here; clicks
        // compute the next and previous page from this stored, clamped value.
        holder.setPage(safePage);

        inventory.setItem(4, new ItemBuilder(Material.CHEST)
                .name(language.get(player, "gui-items.market-list-stored.header.name"))
                .lore(language.getList(player, "gui-items.market-list-stored.header.lore"))
                .build());

        if (storedHorses.isEmpty()) {
            // Slot 22 is a content slot, but this barrier is never put into the holder's map, so
            // clicking it does nothing.
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(language.get(player, "gui-items.market-list-stored.no-stored.name"))
                    .lore(language.getList(player, "gui-items.market-list-stored.no-stored.lore"))
                    .build());
        } else {
            // Example: page 1 of 30 horses gives start 28 and end 30, so only slots 10 and 11 are
            // filled.
            int start = safePage * CONTENT_SLOTS.length;
            int end = Math.min(start + CONTENT_SLOTS.length, storedHorses.size());
            for (int i = start; i < end; i++) {
                int guiSlot = CONTENT_SLOTS[i - start];
                ClaimedHorse horse = storedHorses.get(i);
                boolean listed = plugin.getMarketManager().isHorseListed(horse.getHorseUuid());
                boolean dead = !horse.isAlive();
                // Unavailable horses are still drawn, as barriers, but they are left out of the
                // slot map, so clicks on them find no UUID and are ignored.
                boolean unavailable = listed || dead;
                if (!unavailable) {
                    holder.setHorse(guiSlot, horse.getHorseUuid());
                }
                // The prefix is chosen in the order listed, dead, available, so a horse that is
                // both listed and dead shows the listed prefix.
                inventory.setItem(guiSlot, new ItemBuilder(unavailable
                        ? Material.BARRIER
                        : MountVariantUtil.getSpawnEgg(horse.getMountType()))
                        .name(language.get(player, "gui-items.market-list-stored.horse.name")
                                .replace("%prefix%", listed ? language.get(player, "gui-items.market-list-stored.horse.listed-prefix")
                                        : dead ? language.get(player, "gui-items.market-list-stored.horse.dead-prefix")
                                        : language.get(player, "gui-items.market-list-stored.horse.available-prefix"))
                                .replace("%horse%", horse.getDisplayName()))
                        .lore(replaceHorsePlaceholders(player, language.getList(player, "gui-items.market-list-stored.horse.lore"),
                                horse, listed, dead))
                        .build());
            }
        }

        inventory.setItem(45, new ItemBuilder(Material.BARRIER)
                .name(language.get(player, "gui-items.market-list-stored.back.name"))
                .lore(language.getList(player, "gui-items.market-list-stored.back.lore"))
                .build());
        inventory.setItem(48, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.market-list-stored.previous-page.name"))
                .lore(replacePagePlaceholders(player, language.getList(player, "gui-items.market-list-stored.previous-page.lore"),
                        safePage, maxPage))
                .build());
        inventory.setItem(50, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.market-list-stored.next-page.name"))
                .lore(replacePagePlaceholders(player, language.getList(player, "gui-items.market-list-stored.next-page.lore"),
                        safePage, maxPage))
                .build());

        // With a single page, maxPage 0, both page buttons are covered with border panes. Clicks
        // on 48 or 50 still reopen the menu, and the clamp keeps it on page 0.
        if (maxPage <= 0) {
            inventory.setItem(48, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            inventory.setItem(50, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, StoredListHolder.class)) {
            return;
        }
        // Cancelling comes before the player and top-inventory checks, so any click that passes
        // isManagedGui is cancelled even when a later check returns early.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, StoredListHolder.class)) {
            return;
        }
        StoredListHolder holder = GuiClickUtil.getTopHolder(event, StoredListHolder.class);
        if (holder == null) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        // For clicks in the top inventory, raw slots 0 to 53 are the chest's own slot indices, the
        // same keys the holder map and fixed buttons use.
        int slot = event.getRawSlot();

        // The clicker must be the player the menu was built for; otherwise the menu is closed and
        // nothing else runs.
        if (!holder.getOwnerUuid().equals(player.getUniqueId())) {
            player.closeInventory();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return;
        }

        // The button slots 45, 48 and 50 sit in the bottom row, outside CONTENT_SLOTS, so checking
        // them first cannot hide a horse.
        if (slot == 45) {
            plugin.getMarketListSourceMenu().open(player);
            return;
        }
        if (slot == 48) {
            open(player, holder.getPage() - 1);
            return;
        }
        if (slot == 50) {
            open(player, holder.getPage() + 1);
            return;
        }

        // The result is null for border, header, empty-list and unavailable-horse slots, which
        // leaves only listable horses from the last draw.
        UUID horseUuid = holder.getHorse(slot);
        if (horseUuid == null) {
            return;
        }

        // Ownership, stored state, life and listing are checked again because they may have
        // changed since the page was drawn. Each failure sends a message and redraws the same page
        // so the display catches up.
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (horse == null || !horse.getOwnerUuid().equals(player.getUniqueId()) || !horse.isStored()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.horse-not-owned"));
            open(player, holder.getPage());
            return;
        }
        if (!horse.isAlive()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.dead-horse"));
            open(player, holder.getPage());
            return;
        }
        if (plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.horse-already-listed"));
            open(player, holder.getPage());
            return;
        }

        // Falls back to 1000.0 when market.default-price is absent; the price menu receives only
        // the horse UUID and this starting price.
        double defaultPrice = plugin.getConfig().getDouble("market.default-price", 1000.0);
        plugin.getMarketPriceMenu().open(player, horse.getHorseUuid(), defaultPrice);
    }

    /**
     * Lines are first filtered by MountLoreUtil for this mount type. The breeding quality text is
     * empty when the type does not show it, and lines using that placeholder are then dropped
     * rather than left blank.
     */
    private List<String> replaceHorsePlaceholders(Player player, List<String> lines, ClaimedHorse horse,
                                                  boolean listed, boolean dead) {
        lines = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), lines);
        LanguageManager language = plugin.getLanguageManager();
        List<String> replaced = new ArrayList<String>();
        String breedingQuality = MountLoreUtil.showsBreedingQuality(plugin, horse.getMountType())
                ? StatBarUtil.buildLore(language.get(player, "gui-items.market-list-stored.stat-labels.breeding-quality"),
                horse.getBreedingQuality(), "&d")
                : "";
        for (String line : lines) {
            // Drop the breeding quality line when this mount type doesn't show it
            if (line.contains("%breeding_quality%") && breedingQuality.trim().isEmpty()) {
                continue;
            }
            // Every placeholder is replaced on every line, so each stat bar is built even for
            // lines that do not contain it. Status and action follow the same listed, dead,
            // available order as the item name prefix.
            replaced.add(line
                    .replace("%type%", plugin.getLanguageManager().displayType(player, horse.getMountType()))
                    .replace("%rarity%", getRarityDisplayName(horse.getRarity()))
                    .replace("%overall_score%", StatBarUtil.buildLore(language.get(player, "gui-items.market-list-stored.stat-labels.overall-score"),
                            horse.getOverallScore(), "&e"))
                    .replace("%breeding_quality%", breedingQuality)
                    .replace("%speed%", StatBarUtil.buildLore(language.get(player, "gui-items.market-list-stored.stat-labels.speed"),
                            horse.getSpeedRating(), "&b"))
                    .replace("%jump%", StatBarUtil.buildLore(language.get(player, "gui-items.market-list-stored.stat-labels.jump"),
                            horse.getJumpRating(), "&a"))
                    .replace("%health%", StatBarUtil.buildLore(language.get(player, "gui-items.market-list-stored.stat-labels.health"),
                            horse.getHealthRating(), "&c"))
                    .replace("%status%", listed ? language.get(player, "gui-items.market-list-stored.status.listed")
                            : dead ? language.get(player, "gui-items.market-list-stored.status.dead")
                            : language.get(player, "gui-items.market-list-stored.status.available"))
                    .replace("%action%", listed ? language.get(player, "gui-items.market-list-stored.actions.listed")
                            : dead ? language.get(player, "gui-items.market-list-stored.actions.dead")
                            : language.get(player, "gui-items.market-list-stored.actions.list")));
        }
        return replaced;
    }

    /**
     * Pages are zero-based internally but shown from 1. Example: page 0 with maxPage 1 shows 1 of
     * 2, previous unavailable and next available.
     */
    private List<String> replacePagePlaceholders(Player player, List<String> lines, int page, int maxPage) {
        LanguageManager language = plugin.getLanguageManager();
        List<String> replaced = new ArrayList<String>();
        for (String line : lines) {
            replaced.add(line
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1))
                    .replace("%previous_status%", page > 0 ? language.get(player, "gui-items.market-list-stored.page.available-previous")
                            : language.get(player, "gui-items.market-list-stored.page.no-previous"))
                    .replace("%next_status%", page < maxPage ? language.get(player, "gui-items.market-list-stored.page.available-next")
                            : language.get(player, "gui-items.market-list-stored.page.no-next")));
        }
        return replaced;
    }

    /**
     * Integer division of size - 1 by 28: 28 horses give 0, 29 give 1, 56 give 1 and 57 give 2. An
     * empty list is treated as one page, page 0.
     */
    private int getMaxPage(int size) {
        if (size <= 0) {
            return 0;
        }
        return (size - 1) / CONTENT_SLOTS.length;
    }

    /**
     * Covers the top row (0 to 8), the bottom row (45 to 53) and columns 0 and 8, such as slots 18
     * and 26. The header at 4 and the buttons at 45, 48 and 50 overwrite panes afterwards.
     */
    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            }
        }
    }

    /**
     * Reads the tier's display name from the plugin config and falls back to the enum constant's
     * name when the path is missing.
     */
    private String getRarityDisplayName(HorseRarity rarity) {
        FileConfiguration config = plugin.getConfig();
        String path = "rarity.tiers." + rarity.getConfigKey() + ".display-name";
        return config.getString(path, rarity.name());
    }

    /**
     * Each open builds a new holder, so the slot map starts empty on every redraw and never keeps
     * horses from another page.
     */
    private static final class StoredListHolder implements InventoryHolder {
        private final UUID ownerUuid;
        private int page;
        /**
         * Maps raw top-inventory slot numbers to horse UUIDs, filled during open with listable
         * horses only.
         */
        private final Map<Integer, UUID> horsesBySlot = new HashMap<Integer, UUID>();

        private StoredListHolder(UUID ownerUuid, int page) {
            this.ownerUuid = ownerUuid;
            this.page = page;
        }

        private UUID getOwnerUuid() {
            return ownerUuid;
        }

        private int getPage() {
            return page;
        }

        private void setPage(int page) {
            this.page = page;
        }

        private void setHorse(int slot, UUID horseUuid) {
            horsesBySlot.put(slot, horseUuid);
        }

        private UUID getHorse(int slot) {
            return horsesBySlot.get(slot);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
