/*
 * Builds a paged 54-slot chest view of all market listings for admins and handles clicks on it.
 * open draws a gray border, then either a notice item or one spawn-egg item per listing on the
 * current page, and fills the bottom row with back, page and summary controls. The
 * AdminMarketHolder attached to the inventory keeps the clamped page and a map from slot to
 * listing id. onInventoryClick reads that holder back to change page, return to the admin main
 * menu, or pass a shift-right-clicked listing to the removal confirmation menu. Each page change
 * builds a fresh inventory and holder, so this state lasts only for one view.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.MarketListing;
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

public final class AdminMarketMenu implements Listener {

    /**
     * The 28 interior slots of rows two to five, columns two to eight, are the ones fillBorder
     * leaves empty. The array length is the page size, so page index 1 shows listings 28 to 55.
     */
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final NobleSteedsPlugin plugin;

    public AdminMarketMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        open(player, 0);
    }

    /**
     * The requested page may be out of range; it is clamped once the listing count is known. In
     * the unavailable branch the holder keeps the raw value.
     */
    public void open(Player player, int page) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(player, "gui.admin-market-title");
        AdminMarketHolder holder = new AdminMarketHolder(page);
        Inventory inventory = Bukkit.createInventory(holder, 54, title);
        fillBorder(inventory);

        if (!plugin.isMarketFeatureUsable()) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(language.get(player, "gui-items.admin-market.unavailable.name"))
                    .lore(language.getList(player, "gui-items.admin-market.unavailable.lore"))
                    .build());
            setBackButton(player, inventory);
            player.openInventory(inventory);
            return;
        }

        // Copies the listings into a list so a page can be cut out by index.
        List<MarketListing> listings = new ArrayList<>(plugin.getMarketManager().getListings());
        int maxPage = getMaxPage(listings.size());
        // With 30 listings maxPage is 1, so a request for page 5 becomes 1 and a request for -1
        // becomes 0.
        int safePage = Math.max(0, Math.min(page, maxPage));
        holder.setPage(safePage);

        if (listings.isEmpty()) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(language.get(player, "gui-items.admin-market.no-listings.name"))
                    .lore(language.getList(player, "gui-items.admin-market.no-listings.lore"))
                    .build());
        } else {
            // On page 1 with 30 listings, start is 28 and end is min(56, 30) = 30. Listings 28 and
            // 29 go to slots 10 and 11.
            int start = safePage * CONTENT_SLOTS.length;
            int end = Math.min(start + CONTENT_SLOTS.length, listings.size());

            for (int i = start; i < end; i++) {
                int guiSlot = CONTENT_SLOTS[i - start];
                MarketListing listing = listings.get(i);
                ClaimedHorse listedHorse = plugin.getHorseStorageManager()
                        .getClaimedHorse(listing.getHorseUuid());

                // The click handler resolves the clicked listing through this slot map rather than
                // from the item itself.
                holder.setListing(guiSlot, listing.getListingId());
                // Shows whether storage still records the seller as the horse's owner, so stale
                // listings stand out to the admin.
                boolean ownerValid = plugin.getHorseStorageManager().isOwnedBy(listing.getHorseUuid(), listing.getSellerUuid());
                String ownerStatus = ownerValid
                        ? language.get(player, "gui-items.admin-market.listing.owner-valid")
                        : language.get(player, "gui-items.admin-market.listing.owner-stale");

                // When the horse record is missing, a null mount type is passed to getSpawnEgg to
                // choose the icon.
                inventory.setItem(guiSlot, new ItemBuilder(MountVariantUtil.getSpawnEgg(listedHorse == null ? null : listedHorse.getMountType()))
                        .name(language.get(player, "gui-items.admin-market.listing.name")
                                .replace("%horse%", listing.getDisplayName()))
                        .lore(replaceListingPlaceholders(player, language.getList(player, "gui-items.admin-market.listing.lore"), listing, ownerStatus, getBreedingQualityLore(player, listing.getHorseUuid())))
                        .build());
            }
        }

        setBackButton(player, inventory);
        // Both page buttons are always placed; their lore shows whether a move is possible. A
        // click past either end is clamped by open.
        inventory.setItem(48, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.admin-market.previous-page.name"))
                .lore(replacePagePlaceholders(player, language.getList(player, "gui-items.admin-market.previous-page.lore"), safePage, maxPage))
                .build());
        inventory.setItem(49, new ItemBuilder(Material.EMERALD)
                .name(language.get(player, "gui-items.admin-market.summary.name"))
                .lore(replaceSummaryPlaceholders(language.getList(player, "gui-items.admin-market.summary.lore"), listings.size()))
                .build());
        inventory.setItem(50, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.admin-market.next-page.name"))
                .lore(replacePagePlaceholders(player, language.getList(player, "gui-items.admin-market.next-page.lore"), safePage, maxPage))
                .build());

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only clicks that the helper ties to this menu's holder go further; those are cancelled
        // before any other check so no item can be moved in this view.
        if (!GuiClickUtil.isManagedGui(event, AdminMarketHolder.class)) {
            return;
        }

        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, AdminMarketHolder.class)) {
            return;
        }

        // Permission is checked again on every click, because it can be removed while the menu is
        // open.
        if (!plugin.hasAdminToolsPermission(player)) {
            player.closeInventory();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return;
        }

        AdminMarketHolder holder = GuiClickUtil.getTopHolder(event, AdminMarketHolder.class);
        if (holder == null) {
            return;
        }

        int slot = event.getRawSlot();
        if (slot == 45) {
            plugin.getAdminMainMenu().open(player);
            return;
        }

        // From page 0 this asks for page -1, which open clamps back to 0.
        if (slot == 48) {
            open(player, holder.getPage() - 1);
            return;
        }

        if (slot == 50) {
            open(player, holder.getPage() + 1);
            return;
        }

        // This check comes after the back and page buttons, so navigation still works while the
        // market is unusable.
        if (!plugin.isMarketFeatureUsable()) {
            return;
        }

        UUID listingId = holder.getListing(slot);
        if (listingId == null) {
            return;
        }

        // The listing may have been removed since the view was drawn. Reopening at the same page
        // redraws the current listings.
        MarketListing listing = plugin.getMarketManager().getListing(listingId);
        if (listing == null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.listing-no-longer-exists"));
            open(player, holder.getPage());
            return;
        }

        // Only shift plus right click acts on a listing; any other click does nothing. The page is
        // passed so the confirm menu can come back to it.
        if (event.isShiftClick() && event.isRightClick()) {
            plugin.getAdminMarketRemoveConfirmMenu().open(player, listingId, holder.getPage());
        }
    }

    private void setBackButton(Player player, Inventory inventory) {
        LanguageManager language = plugin.getLanguageManager();
        inventory.setItem(45, new ItemBuilder(Material.BARRIER)
                .name(language.get(player, "gui-items.admin-market.back.name"))
                .lore(language.getList(player, "gui-items.admin-market.back.lore"))
                .build());
    }

    /**
     * First drops lines that the mount type should not show. Then it skips any line holding
     * %breeding_quality% when there is no breeding lore, so no blank stat line appears. It returns
     * a new list.
     */
    private List<String> replaceListingPlaceholders(Player player, List<String> lines, MarketListing listing, String ownerStatus, String breedingQualityLore) {
        ClaimedHorse mount = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
        lines = MountLoreUtil.filterBreedingQuality(plugin, mount == null ? null : mount.getMountType(), lines);
        LanguageManager language = plugin.getLanguageManager();
        List<String> replaced = new ArrayList<>();
        for (String line : lines) {
            if (line.contains("%breeding_quality%") && (breedingQualityLore == null || breedingQualityLore.trim().isEmpty())) {
                continue;
            }

            replaced.add(line
                    .replace("%horse%", listing.getDisplayName())
                    .replace("%seller%", listing.getSellerName())
                    .replace("%rarity%", getRarityDisplayName(listing.getRarity()))
                    .replace("%price%", listing.formatPrice(plugin.getEconomyHook()))
                    .replace("%overall_score%", StatBarUtil.buildLore(language.get(player, "gui-items.admin-market.stat-labels.overall-score"), listing.getOverallScore(), "&e"))
                    .replace("%breeding_quality%", breedingQualityLore == null ? "" : breedingQualityLore)
                    .replace("%speed%", StatBarUtil.buildLore(language.get(player, "gui-items.admin-market.stat-labels.speed"), listing.getSpeedRating(), "&b"))
                    .replace("%jump%", StatBarUtil.buildLore(language.get(player, "gui-items.admin-market.stat-labels.jump"), listing.getJumpRating(), "&a"))
                    .replace("%health%", StatBarUtil.buildLore(language.get(player, "gui-items.admin-market.stat-labels.health"), listing.getHealthRating(), "&c"))
                    .replace("%owner_status%", ownerStatus));
        }
        return replaced;
    }

    /**
     * Overwrites the given list in place and returns it.
     */
    private List<String> replaceSummaryPlaceholders(List<String> lines, int listingCount) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index).replace("%listings_count%", String.valueOf(listingCount)));
        }
        return lines;
    }

    /**
     * Pages are shown 1-based: with page 0 and maxPage 1 the text reads 1 of 2, previous is
     * no-previous and next is available.
     */
    private List<String> replacePagePlaceholders(Player player, List<String> lines, int page, int maxPage) {
        LanguageManager language = plugin.getLanguageManager();
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1))
                    .replace("%previous_status%", page > 0
                            ? language.get(player, "gui-items.admin-market.page.available")
                            : language.get(player, "gui-items.admin-market.page.no-previous"))
                    .replace("%next_status%", page < maxPage
                            ? language.get(player, "gui-items.admin-market.page.available")
                            : language.get(player, "gui-items.admin-market.page.no-next")));
        }
        return lines;
    }

    /**
     * 28 listings give 0 and 29 give 1. An empty market also gives 0, so page 0 is always valid.
     */
    private int getMaxPage(int size) {
        if (size <= 0) {
            return 0;
        }
        return (size - 1) / CONTENT_SLOTS.length;
    }

    /**
     * Covers the top row, the bottom row (slots 45 to 53) and the first and last column of each
     * row.
     */
    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            }
        }
    }

    /**
     * Falls back to the enum constant's name when the config has no display-name for the tier.
     */
    private String getRarityDisplayName(HorseRarity rarity) {
        FileConfiguration config = plugin.getConfig();
        String path = "rarity.tiers." + rarity.getConfigKey() + ".display-name";
        return config.getString(path, rarity.name());
    }

    /**
     * Returns null when the horse record is missing or its mount type hides breeding quality.
     * replaceListingPlaceholders then drops the line that uses it.
     */
    private String getBreedingQualityLore(Player player, UUID horseUuid) {
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (horse == null || !MountLoreUtil.showsBreedingQuality(plugin, horse.getMountType())) {
            return null;
        }

        return StatBarUtil.buildLore(plugin.getLanguageManager().get(player, "gui-items.admin-market.stat-labels.breeding-quality"), horse.getBreedingQuality(), "&d");
    }

    /**
     * Marks an inventory as this menu and carries its page and slot-to-listing map from open to
     * the click handler.
     */
    private static final class AdminMarketHolder implements InventoryHolder {
        private int page;
        private final Map<Integer, UUID> listingsBySlot = new HashMap<>();

        private AdminMarketHolder(int page) {
            this.page = page;
        }

        private int getPage() {
            return page;
        }

        private void setPage(int page) {
            this.page = page;
        }

        private void setListing(int slot, UUID listingId) {
            listingsBySlot.put(slot, listingId);
        }

        private UUID getListing(int slot) {
            return listingsBySlot.get(slot);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
