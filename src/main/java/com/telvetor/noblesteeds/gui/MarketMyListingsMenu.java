/*
 * Shows the viewing player the market listings they are selling, as a paged 54-slot chest menu,
 * and lets them page, go back, start a new listing, or unlist a horse with a shift-left-click.
 * open keeps only the market's listings whose seller is the player and passes them through the
 * collection browser. It then fills a 28-slot grid and records in a fresh holder which listing id
 * sits in each slot. onInventoryClick reads that holder to map a clicked slot back to a listing
 * and re-checks that the listing still exists and is the player's. Every branch that changes
 * anything ends by reopening the menu, so the holder's slot map always matches what is on screen.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.rarity.HorseRarity;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.HorseEntityUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MarketDescriptionText;
import com.telvetor.noblesteeds.util.MarketMountEntityUtil;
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

public final class MarketMyListingsMenu implements Listener {

    /**
     * The inner 7x4 block of a six-row chest (rows 1 to 4, columns 1 to 7), which fillBorder
     * leaves free; one page holds exactly CONTENT_SLOTS.length (28) listings, and array position i
     * is the i-th listing of the page.
     */
    private static final int[] CONTENT_SLOTS = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };

    private final NobleSteedsPlugin plugin;

    public MarketMyListingsMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        open(player, 0);
    }

    /**
     * requestedPage is not checked by callers (the page buttons pass page - 1 and page + 1), so it
     * is clamped to 0..max once the listing count is known; with 30 listings max is 1, so a
     * request for 2 shows page 1 and a request for -1 shows page 0.
     */
    public void open(Player player, int requestedPage) {
        LanguageManager languageManager = plugin.getLanguageManager();
        String title = languageManager.get(player, "gui.market-my-listings-title");

        // The holder must exist before createInventory, so it starts with the unclamped page;
        // setPage below stores the clamped value, which the click handler uses to compute the
        // neighbouring pages.
        MyListingsHolder holder = new MyListingsHolder(requestedPage);
        Inventory inventory = Bukkit.createInventory(holder, 54, title);

        fillBorder(inventory);

        List<MarketListing> listings = getListingsFor(player);
        // The browser may reorder or filter the player's listings; the same menu key is passed to
        // decorate and click below.
        listings = plugin.getCollectionBrowser().listings(player, "MarketMyListingsMenu", listings);
        int max = getMaxPage(listings.size());
        int page = Math.max(0, Math.min(requestedPage, max));
        holder.setPage(page);

        if (listings.isEmpty()) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                .name(languageManager.get(player, "gui-items.market-my-listings.no-listings.name"))
                .lore(languageManager.getList(player, "gui-items.market-my-listings.no-listings.lore"))
                .build());
        } else {
            // Slice of the list for this page, e.g. page 1 of 30 listings gives start 28 and end
            // 30, so indices 28 and 29 land in slots 10 and 11.
            int start = page * CONTENT_SLOTS.length;
            int end = Math.min(start + CONTENT_SLOTS.length, listings.size());
            for (int index = start; index < end; index++) {
                int slot = CONTENT_SLOTS[index - start];
                MarketListing listing = listings.get(index);
                // The horse record can be missing; the listing is still shown, with the spawn egg
                // chosen for a null mount type.
                ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
                // This map is the only way a later click finds its listing, so every listing
                // placed in the grid must be registered here.
                holder.setListing(slot, listing.getListingId());
                inventory.setItem(slot, new ItemBuilder(MountVariantUtil.getSpawnEgg(horse == null ? null : horse.getMountType()))
                    .name(languageManager.get(player, "gui-items.market-my-listings.listing.name").replace("%horse%", listing.getDisplayName()))
                    .lore(replaceListingPlaceholders(player, languageManager.getList(player, "gui-items.market-my-listings.listing.lore"), listing))
                    .build());
            }
        }

        // Button slots 48 (back), 45 (previous), 50 (list a horse) and 53 (next) must match the
        // slot checks in onInventoryClick.
        inventory.setItem(48, new ItemBuilder(Material.BARRIER)
            .name(languageManager.get(player, "gui-items.market-my-listings.back.name"))
            .lore(languageManager.getList(player, "gui-items.market-my-listings.back.lore"))
            .build());

        inventory.setItem(45, new ItemBuilder(Material.PAPER)
            .name(languageManager.get(player, "gui-items.market-my-listings.previous-page.name"))
            .lore(replacePagePlaceholders(player, languageManager.getList(player, "gui-items.market-my-listings.previous-page.lore"), page, max))
            .build());

        inventory.setItem(50, new ItemBuilder(Material.EMERALD)
            .name(languageManager.get(player, "gui-items.market-my-listings.list-horse.name"))
            .lore(languageManager.getList(player, "gui-items.market-my-listings.list-horse.lore"))
            .build());

        inventory.setItem(53, new ItemBuilder(Material.PAPER)
            .name(languageManager.get(player, "gui-items.market-my-listings.next-page.name"))
            .lore(replacePagePlaceholders(player, languageManager.getList(player, "gui-items.market-my-listings.next-page.lore"), page, max))
            .build());

        // With only one page, both page buttons are covered by plain panes; clicks on 45 and 53
        // still reach the handler, but the clamp in open keeps the page at 0.
        if (max <= 0) {
            inventory.setItem(45, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            inventory.setItem(53, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }

        // Runs after every item is placed, so the browser's decoration can overwrite any slot,
        // including buttons.
        plugin.getCollectionBrowser().decorate(player, "MarketMyListingsMenu", inventory);
        player.openInventory(inventory);
    }

    /**
     * Cancels the click as soon as the GUI is recognised, before the player and top-inventory
     * checks, so even clicks that are otherwise ignored cannot move items.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, MyListingsHolder.class)) {
            return;
        }

        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, MyListingsHolder.class)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        MyListingsHolder holder = GuiClickUtil.getTopHolder(event, MyListingsHolder.class);
        if (holder == null) {
            return;
        }
        // Raw slot numbers equal top-inventory indices here because clicks outside the top
        // inventory were already rejected.
        int slot = event.getRawSlot();

        // The collection browser gets the first chance at every slot; when it handles the click,
        // the menu's own buttons and listings are skipped, and its callback reopens this menu at
        // page 0.
        if (plugin.getCollectionBrowser().click(
                player,
                "MarketMyListingsMenu",
                slot,
                event.isRightClick(),
                () -> open(player, 0))) {
            return;
        }

        if (slot == 48) {
            plugin.getHorseMarketMenu().open(player);
            return;
        }
        if (slot == 45) {
            open(player, holder.getPage() - 1);
            return;
        }
        if (slot == 50) {
            plugin.getMarketListSourceMenu().open(player);
            return;
        }
        if (slot == 53) {
            open(player, holder.getPage() + 1);
            return;
        }

        // Border panes, buttons not listed above, and empty grid slots have no map entry, so they
        // return null and the click is ignored.
        UUID listingId = holder.getListing(slot);
        if (listingId == null) {
            return;
        }

        MarketListing listing = plugin.getMarketManager().getListing(listingId);
        // The listing is fetched again because the shown menu can be stale: it may have been
        // removed, or no longer belong to this player, since the menu opened.
        if (listing == null || !listing.getSellerUuid().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.listing-no-longer-available"));
            open(player, holder.getPage());
            return;
        }

        // The sell permission gates both describing and unlisting, but only after the listing has
        // been validated.
        if (!plugin.requireAction(player, "noblesteeds.market.sell")) return;

        // Shift-right-click opens the description editor for the listing; any click other than
        // shift-left stops here without changing anything.
        if (event.isShiftClick() && event.isRightClick()) {
            plugin.getCollectionBrowser().describe(player, listingId, () -> open(player, holder.getPage()));
            return;
        }

        if (!event.isShiftClick() || !event.isLeftClick()) {
            return;
        }

        // The horse cannot be unlisted while its entity is being relocated.
        if (HorseEntityUtil.isRelocating(listing.getHorseUuid())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "release.mount-moving"));
            return;
        }

        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
        // Without a horse record, the listing can never be returned to the player, so it is
        // deleted outright instead of unlisted.
        if (horse == null) {
            plugin.getMarketManager().removeListing(listingId);
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.stale-listing-removed"));
            open(player, holder.getPage());
            return;
        }

        // A stored horse must be restored into a free active index first; a result of -1 means the
        // player has no free index under their claim limit.
        if (horse.isStored() && plugin.getHorseStorageManager().getFirstAvailableHorseIndex(horse.getOwnerUuid(), plugin.getClaimLimit(player)) == -1) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.unlist-active-slot-required"));
            open(player, holder.getPage());
            return;
        }

        ClaimedHorse activeHorse = horse;
        if (activeHorse.isStored()) {
            activeHorse = plugin.getHorseStorageManager().restoreHorse(player.getUniqueId(), activeHorse.getHorseUuid());
            if (activeHorse == null) {
                player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.unlist-spawn-failed"));
                open(player, holder.getPage());
                return;
            }
        }
        // If the respawn fails, an active record (whether restored just now or already active) is
        // put back into storage before reporting failure; the listing itself is kept.
        ClaimedHorse respawnedHorse = MarketMountEntityUtil.respawnAtPlayerLocation(plugin, activeHorse, player);
        if (respawnedHorse == null) {
            if (activeHorse != null && !activeHorse.isStored()) {
                plugin.getHorseStorageManager().storeHorseRecord(player.getUniqueId(), activeHorse.getHorseIndex());
            }
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.unlist-spawn-failed"));
            open(player, holder.getPage());
            return;
        }

        // The listing is removed only after the horse is back in the world, so every failure path
        // above leaves it listed.
        plugin.getMarketManager().removeListing(listingId);
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.listing-removed"));
        open(player, holder.getPage());
    }

    /**
     * Linear scan of all market listings, keeping those whose seller UUID equals the player's, in
     * the manager's order.
     */
    private List<MarketListing> getListingsFor(Player player) {
        List<MarketListing> listings = new ArrayList<>();
        for (MarketListing listing : plugin.getMarketManager().getListings()) {
            if (listing.getSellerUuid().equals(player.getUniqueId())) {
                listings.add(listing);
            }
        }
        return listings;
    }

    /**
     * Builds the lore for one listing from the template lines. The player's description is
     * inserted right after the last stat line, and the description hint always goes at the very
     * end.
     */
    private List<String> replaceListingPlaceholders(Player player, List<String> lines, MarketListing listing) {
        LanguageManager languageManager = plugin.getLanguageManager();
        List<String> replaced = new ArrayList<>();
        // Index in replaced just past the last stat line; it stays 0 when the template has no stat
        // placeholder, which puts the description at the top.
        int descriptionAfter = 0;
        String breedingQuality = getBreedingQualityLore(player, listing.getHorseUuid());
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
        lines = MountLoreUtil.filterBreedingQuality(plugin, horse == null ? null : horse.getMountType(), lines);

        for (String line : lines) {
            // When breeding quality is hidden or empty, the whole line is dropped rather than left
            // blank.
            if (line.contains("%breeding_quality%") && (breedingQuality == null || breedingQuality.trim().isEmpty())) {
                continue;
            }
            replaced.add(line
                .replace("%rarity%", getRarityDisplayName(listing.getRarity()))
                .replace("%price%", listing.formatPrice(plugin.getEconomyHook()))
                .replace("%overall_score%", StatBarUtil.buildLore(languageManager.get(player, "gui-items.market-my-listings.stat-labels.overall-score"), listing.getOverallScore(), "&e"))
                .replace("%breeding_quality%", breedingQuality == null ? "" : breedingQuality)
                .replace("%speed%", StatBarUtil.buildLore(languageManager.get(player, "gui-items.market-my-listings.stat-labels.speed"), listing.getSpeedRating(), "&b"))
                .replace("%jump%", StatBarUtil.buildLore(languageManager.get(player, "gui-items.market-my-listings.stat-labels.jump"), listing.getJumpRating(), "&a"))
                .replace("%health%", StatBarUtil.buildLore(languageManager.get(player, "gui-items.market-my-listings.stat-labels.health"), listing.getHealthRating(), "&c"))
            );
            // Tested against the template line, not the replaced text. Example: a template of
            // price, speed, jump and footer lines gives descriptionAfter 3, so the description
            // lands between the jump and footer lines.
            if (line.matches(".*%(?:health|speed|jump|overall_score|breeding_quality)%.*")) {
                descriptionAfter = replaced.size();
            }
        }

        // The hint is appended before the insertion, but because descriptionAfter is at most the
        // pre-hint size, the hint stays last.
        replaced.add(languageManager.get(player, "release.description-hint"));
        String description = plugin.getMountRecords().description(listing.getListingId());
        if (!description.isEmpty()) {
            List<String> body = new ArrayList<>();
            body.add(languageManager.get(player, "description.label"));
            body.addAll(MarketDescriptionText.render(description));
            replaced.addAll(descriptionAfter, body);
        }
        return replaced;
    }

    /**
     * Pages are shown 1-based. Example: page 0 with max 2 shows "1" of "3", and the previous
     * status uses the no-previous text.
     */
    private List<String> replacePagePlaceholders(Player player, List<String> lines, int page, int max) {
        LanguageManager languageManager = plugin.getLanguageManager();
        List<String> replaced = new ArrayList<>();
        for (String line : lines) {
            replaced.add(line
                .replace("%page%", String.valueOf(page + 1))
                .replace("%max_page%", String.valueOf(max + 1))
                .replace("%previous_status%", page > 0
                    ? languageManager.get(player, "gui-items.market-my-listings.page.available-previous")
                    : languageManager.get(player, "gui-items.market-my-listings.page.no-previous"))
                .replace("%next_status%", page < max
                    ? languageManager.get(player, "gui-items.market-my-listings.page.available-next")
                    : languageManager.get(player, "gui-items.market-my-listings.page.no-next"))
            );
        }
        return replaced;
    }

    /**
     * Zero-based index of the last page: 0 listings and 28 listings both give 0, and 29 gives 1.
     */
    private int getMaxPage(int size) {
        if (size <= 0) {
            return 0;
        }
        return (size - 1) / CONTENT_SLOTS.length;
    }

    /**
     * Fills the top row, the bottom row and the outer columns; the button slots in the bottom row
     * are overwritten afterwards.
     */
    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            }
        }
    }

    /**
     * Uses the enum constant name when the config has no display name for the tier.
     */
    private String getRarityDisplayName(HorseRarity rarity) {
        FileConfiguration config = plugin.getConfig();
        String path = "rarity.tiers." + rarity.getConfigKey() + ".display-name";
        return config.getString(path, rarity.name());
    }

    /**
     * Returns null when the horse record is missing or breeding quality is hidden for its mount
     * type; the caller then drops lines that carry the placeholder.
     */
    private String getBreedingQualityLore(Player player, UUID horseUuid) {
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (horse == null || !MountLoreUtil.showsBreedingQuality(plugin, horse.getMountType())) {
            return null;
        }
        return StatBarUtil.buildLore(plugin.getLanguageManager().get(player, "gui-items.market-my-listings.stat-labels.breeding-quality"), horse.getBreedingQuality(), "&d");
    }

    /**
     * Per-open state: open creates a new holder each time, so the slot map never outlives the
     * inventory it describes. Click handling identifies the menu by this holder type, which is why
     * getInventory can return null.
     */
    private static final class MyListingsHolder implements InventoryHolder {

        private int page;
        private final Map<Integer, UUID> listingsBySlot = new HashMap<>();

        private MyListingsHolder(int page) {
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
