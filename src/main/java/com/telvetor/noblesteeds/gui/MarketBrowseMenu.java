/*
 * Shows a paged chest view of market listings and turns clicks in it into navigation, a per-player
 * toggle that hides the viewer's own listings, or a horse purchase. open builds the inventory and
 * records in a BrowseHolder which listing each content slot shows. onInventoryClick reads that
 * holder back to map a raw slot to a listing id. A purchase goes through a confirmation menu whose
 * confirm callback calls purchase, which holds a per-horse operation lock while finishPurchase
 * re-checks the listing, charges item and/or Vault currency, spawns and transfers the horse, and
 * records each step in the payout ledger, refunding if a later step fails.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyUtil;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.rarity.HorseRarity;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.HorseEntityUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MarketDescriptionText;
import com.telvetor.noblesteeds.util.MountVariantUtil;
import com.telvetor.noblesteeds.util.StatBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Registered as a listener so that one instance both renders the browse view and handles its
 * clicks and quits; the hide-own-listings set lives on this instance and is shared by every
 * player's view.
 */
public final class MarketBrowseMenu implements Listener {
    /**
     * The 28 inner slots of a 54-slot chest (rows 1 to 4, columns 1 to 7), left free by
     * fillBorder; its length is the page size, so page 1 shows listings 28 to 55.
     */
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final NobleSteedsPlugin plugin;
    /**
     * A player's UUID is present while they have chosen to hide their own listings; slot 4 toggles
     * it and onQuit clears it.
     */
    private final Set<UUID> hiddenOwnListings = new HashSet<UUID>();

    public MarketBrowseMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        open(player, 0);
    }

    /**
     * The requested page may be out of range (for example -1 from the previous button); it is
     * clamped against the filtered listing count before anything is drawn.
     */
    public void open(Player player, int page) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(player, "gui.market-browse-title");
        BrowseHolder holder = new BrowseHolder(page);
        Inventory inv = Bukkit.createInventory(holder, 54, title);

        fillBorder(inv);

        // Copying into a new ArrayList lets removeIf drop the viewer's own listings without
        // changing the list the market manager returned.
        List<MarketListing> listings = new ArrayList<MarketListing>(plugin.getMarketManager().getListings());
        if (hiddenOwnListings.contains(player.getUniqueId())) {
            listings.removeIf(listing -> listing.getSellerUuid().equals(player.getUniqueId()));
        }
        // Whatever list the collection browser returns is the one that is paged and shown.
        listings = plugin.getCollectionBrowser().listings(player, "MarketBrowseMenu", listings);
        int maxPage = getMaxPage(listings.size());
        // Example: 30 listings give maxPage 1, so a request for page 5 becomes 1 and page -1
        // becomes 0. Storing the clamped value keeps the previous and next buttons stepping from
        // the page actually shown.
        int safePage = Math.max(0, Math.min(page, maxPage));
        holder.setPage(safePage);

        // Slot 22 is a content slot, but no listing id is mapped to it here, so clicking the
        // barrier finds no listing and does nothing.
        if (listings.isEmpty()) {
            inv.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(language.get(player, "gui-items.market-browse.no-listings.name"))
                    .lore(language.getList(player, "gui-items.market-browse.no-listings.lore"))
                    .build());
        } else {
            // Example: page 1 with 30 listings gives start 28 and end 30, so listings 28 and 29 go
            // into slots 10 and 11.
            int start = safePage * CONTENT_SLOTS.length;
            int end = Math.min(start + CONTENT_SLOTS.length, listings.size());
            for (int index = start; index < end; index++) {
                int slot = CONTENT_SLOTS[index - start];
                MarketListing listing = listings.get(index);
                // The stored horse may be missing; in that case null is passed as the mount type
                // for the icon.
                ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
                // This slot-to-listing mapping is the only way a later click finds out which
                // listing was chosen.
                holder.setListing(slot, listing.getListingId());
                boolean ownListing = listing.getSellerUuid().equals(player.getUniqueId());

                inv.setItem(slot, new ItemBuilder(MountVariantUtil.getSpawnEgg(horse == null ? null : horse.getMountType()))
                        .name(language.get(player, "gui-items.market-browse.listing.name")
                                .replace("%horse%", listing.getDisplayName()))
                        .lore(replaceListingPlaceholders(
                                player,
                                language.getList(player, "gui-items.market-browse.listing.lore"),
                                listing,
                                ownListing))
                        .build());
            }
        }

        // These fixed button slots (45, 47, 48, 49, 51, 53) must match the slot branches in
        // onInventoryClick.
        inv.setItem(47, new ItemBuilder(Material.BARREL)
                .name(language.get(player, "gui-items.market-hub.receive-items.name"))
                .lore(language.getList(player, "gui-items.market-hub.receive-items.lore"))
                .build());
        inv.setItem(48, new ItemBuilder(Material.BARRIER)
                .name(language.get(player, "gui-items.market-hub.close.name"))
                .lore(language.getList(player, "gui-items.market-hub.close.lore"))
                .build());
        inv.setItem(45, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.market-browse.previous-page.name"))
                .lore(replacePagePlaceholders(player, language.getList(player, "gui-items.market-browse.previous-page.lore"), safePage, maxPage))
                .build());
        inv.setItem(49, new ItemBuilder(Material.EMERALD)
                .name(language.get(player, "gui-items.market-browse.list-horse.name"))
                .lore(language.getList(player, "gui-items.market-browse.list-horse.lore"))
                .build());
        inv.setItem(53, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.market-browse.next-page.name"))
                .lore(replacePagePlaceholders(player, language.getList(player, "gui-items.market-browse.next-page.lore"), safePage, maxPage))
                .build());
        inv.setItem(51, new ItemBuilder(Material.CHEST)
                .name(language.get(player, "gui-items.market-browse.my-listings.name"))
                .lore(language.getList(player, "gui-items.market-browse.my-listings.lore"))
                .build());
        // With a single page the paging buttons are covered with border panes; clicks there still
        // reach onInventoryClick and reopen a page that clamps back to 0.
        if (maxPage <= 0) {
            inv.setItem(45, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            inv.setItem(53, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }

        // decorate runs before slot 4 is written, so the hide toggle always ends up in slot 4
        // whatever decorate placed there.
        plugin.getCollectionBrowser().decorate(player, "MarketBrowseMenu", inv);
        // The label shows the action a click will take: show-mine while the player's listings are
        // hidden, hide-mine otherwise.
        inv.setItem(4, new ItemBuilder(Material.HOPPER)
                .name(language.get(player, hiddenOwnListings.contains(player.getUniqueId())
                        ? "ui.show-mine" : "ui.hide-mine"))
                .lore(language.getList(player, "ui.hide-mine-lore"))
                .build());
        player.openInventory(inv);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the entry on quit means a returning player starts with their own listings
        // visible again.
        hiddenOwnListings.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks in other inventories are left alone; only views whose holder is a BrowseHolder
        // are handled.
        if (!GuiClickUtil.isManagedGui(event, BrowseHolder.class)) {
            return;
        }

        // Every click in a managed view is cancelled, including clicks in the player's own
        // inventory, so no items can be moved; only top-inventory clicks go on to trigger actions.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (!GuiClickUtil.isTopInventoryClick(event, BrowseHolder.class)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        BrowseHolder holder = GuiClickUtil.getTopHolder(event, BrowseHolder.class);
        if (holder == null) {
            return;
        }

        int slot = event.getRawSlot();
        // The collection browser gets the first chance at the click; when it reports the click
        // handled, nothing else runs, and its callback reopens page 0.
        if (plugin.getCollectionBrowser().click(
                player,
                "MarketBrowseMenu",
                slot,
                event.isRightClick(),
                () -> open(player, 0))) {
            return;
        }
        if (slot == 4) {
            // Set.add returns false when the UUID is already present, so this single branch
            // toggles membership. Page 0 is reopened because the listing count changes.
            if (!hiddenOwnListings.add(player.getUniqueId())) {
                hiddenOwnListings.remove(player.getUniqueId());
            }
            open(player, 0);
            return;
        }
        if (slot == 47) {
            plugin.getMarketItemPayoutReceiveMenu().open(player);
            return;
        }
        if (slot == 48) {
            player.closeInventory();
            return;
        }
        // On page 0 this asks for page -1, which open clamps back to 0.
        if (slot == 45) {
            open(player, holder.getPage() - 1);
            return;
        }
        if (slot == 49) {
            plugin.getMarketListSourceMenu().open(player);
            return;
        }
        if (slot == 53) {
            open(player, holder.getPage() + 1);
            return;
        }
        if (slot == 51) {
            plugin.getMarketMyListingsMenu().open(player);
            return;
        }

        // The economy check only applies to listing clicks; the buttons above keep working while
        // the market economy is unusable.
        if (!plugin.getEconomyHook().isMarketUsable()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.economy-unavailable"));
            player.closeInventory();
            return;
        }

        // Null for border panes, buttons and the empty-market barrier, so those clicks end here.
        UUID listingId = holder.getListing(slot);
        if (listingId == null) {
            return;
        }

        // The listing may have been bought or removed since the view was drawn, so it is looked up
        // again and the same page is redrawn if it is gone.
        MarketListing listing = plugin.getMarketManager().getListing(listingId);
        if (listing == null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.listing-no-longer-available"));
            open(player, holder.getPage());
            return;
        }

        // Shift-right-click compares the horse and is checked before the buy permission and the
        // own-listing rule, so it also works on the player's own listings.
        if (event.isShiftClick() && event.isRightClick()) {
            plugin.getCollectionBrowser().compare(player, listing.getHorseUuid(), "description.back-market", () -> open(player, holder.getPage()));
            return;
        }

        if (!plugin.requireAction(player, "noblesteeds.market.buy")) {
            return;
        }

        if (listing.getSellerUuid().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.cannot-buy-own-listing"));
            return;
        }

        ClaimedHorse selectedHorse = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
        // The callbacks capture the listing id and the current page. purchase fetches the listing
        // again, so anything that changed while the confirmation menu was open is seen.
        plugin.getPurchaseConfirmationMenu().open(
                player,
                selectedHorse == null ? null : selectedHorse.getMountType(),
                listing.getDisplayName(),
                listing.formatPrice(plugin.getEconomyHook()),
                () -> purchase(player, listingId, holder.getPage()),
                () -> open(player, holder.getPage()));
    }

    /**
     * The per-horse operation lock is taken on the horse UUID of the listing fetched here. If
     * another operation already holds it, the purchase is refused, and the finally block releases
     * the lock even if finishPurchase throws.
     */
    private void purchase(Player player, UUID listingId, int returnPage) {
        MarketListing selectedListing = plugin.getMarketManager().getListing(listingId);
        if (selectedListing == null) {
            open(player, returnPage);
            return;
        }
        if (!HorseEntityUtil.tryBeginOperation(selectedListing.getHorseUuid())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "release.mount-moving"));
            return;
        }
        try {
            finishPurchase(player, listingId, returnPage);
        } finally {
            HorseEntityUtil.endOperation(selectedListing.getHorseUuid());
        }
    }

    private void finishPurchase(Player player, UUID listingId, int returnPage) {
        // Permissions and market availability are checked again because time may have passed
        // between the click and the confirmation.
        if (!plugin.requireAction(player, "noblesteeds.market.buy")
                || !player.hasPermission("noblesteeds.market")) {
            return;
        }
        if (!plugin.isMarketFeatureUsable()) {
            open(player, returnPage);
            return;
        }
        MarketListing listing = plugin.getMarketManager().getListing(listingId);
        if (listing == null || listing.getSellerUuid().equals(player.getUniqueId())) {
            open(player, returnPage);
            return;
        }

        // -1 means the buyer has no free horse index below their claim limit.
        int claimLimit = plugin.getClaimLimit(player);
        if (plugin.getHorseStorageManager().getFirstAvailableHorseIndex(player.getUniqueId(), claimLimit) == -1) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.buyer-no-free-slots")
                    .replace("%max%", String.valueOf(plugin.getClaimLimit(player))));
            return;
        }

        // If the horse is no longer claimed, or no longer owned by the seller, the listing is
        // stale: it is removed instead of sold.
        if (!plugin.getHorseStorageManager().isClaimed(listing.getHorseUuid())
                || !plugin.getHorseStorageManager().isOwnedBy(listing.getHorseUuid(), listing.getSellerUuid())) {
            plugin.getMarketManager().removeListing(listing.getListingId());
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.stale-listing-removed"));
            open(player, returnPage);
            return;
        }

        // An item-currency price needs the item-currency feature enabled in config (default false)
        // and enough items on hand, checked before anything is taken.
        if (listing.isItemCurrencyPrice()) {
            if (!plugin.getConfig().getBoolean("item-currency.enabled", false)) {
                player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "ui.currency-disabled"));
                return;
            }
            if (!ItemCurrencyUtil.canPay(player, listing.getItemCurrencyPrice())) {
                player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.insufficient-item-currency")
                        .replace("%price%", listing.formatPrice(plugin.getEconomyHook())));
                return;
            }
        }
        // A listing may carry both an item price and a Vault price. A Vault price needs Vault
        // currency enabled and a sufficient balance.
        if (listing.hasVaultPrice() && (!plugin.getEconomyHook().isVaultCurrencyEnabled()
                || !plugin.getEconomyHook().has(player, listing.getPrice()))) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.insufficient-funds")
                    .replace("%price%", listing.formatPrice(plugin.getEconomyHook())));
            return;
        }

        ClaimedHorse storedHorse = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
        if (storedHorse == null) {
            plugin.getMarketManager().removeListing(listing.getListingId());
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.stale-listing-removed"));
            open(player, returnPage);
            return;
        }

        // The listing and stored horse are read again just before charging, so the charge and the
        // delivery use the current records.
        listing = plugin.getMarketManager().getListing(listing.getListingId());
        if (listing == null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.listing-no-longer-available"));
            open(player, returnPage);
            return;
        }
        storedHorse = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
        if (storedHorse == null) {
            plugin.getMarketManager().removeListing(listing.getListingId());
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.stale-listing-removed"));
            open(player, returnPage);
            return;
        }

        boolean itemCurrencyPurchase = listing.isItemCurrencyPrice();
        // Ledger progression: prepare, then CHARGING, then ABORTED or TRANSFERRING, then complete,
        // or REFUNDING followed by REFUNDED or REVIEW.
        UUID transaction = plugin.getPayoutLedger().prepare(listing, player);
        plugin.getPayoutLedger().state(transaction, "CHARGING");
        // Items are taken first; if that fails nothing has been charged, so the transaction is
        // simply aborted.
        if (itemCurrencyPurchase && !ItemCurrencyUtil.withdraw(player, listing.getItemCurrencyPrice())) {
            plugin.getPayoutLedger().state(transaction, "ABORTED");
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.purchase-failed"));
            return;
        }
        // If the Vault withdrawal fails after items were taken, the items are given back before
        // aborting, so the buyer keeps both currencies.
        if (listing.hasVaultPrice() && !plugin.getEconomyHook().withdraw(player, listing.getPrice())) {
            if (itemCurrencyPurchase) {
                ItemCurrencyUtil.give(player, listing.getItemCurrencyPrice());
            }
            plugin.getPayoutLedger().state(transaction, "ABORTED");
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.purchase-failed"));
            return;
        }
        plugin.getPayoutLedger().state(transaction, "TRANSFERRING");

        // The saved mount is spawned at the buyer's location before ownership moves; if spawning
        // fails, the buyer is refunded and keeps no horse.
        AbstractHorse deliveredEntity = HorseEntityUtil.spawnSavedMount(player, storedHorse, player.getLocation());
        if (deliveredEntity == null) {
            plugin.getPayoutLedger().state(transaction, "REFUNDING");
            // REVIEW is recorded when refundPurchase reports failure, leaving the transaction
            // marked for manual handling.
            plugin.getPayoutLedger().state(transaction, refundPurchase(player, listing, itemCurrencyPurchase)
                    ? "REFUNDED" : "REVIEW");
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.purchase-failed"));
            return;
        }

        // On a failed transfer the freshly spawned entity is removed, so no unowned copy stays in
        // the world, and the buyer is refunded.
        ClaimedHorse transferred = plugin.getHorseStorageManager().transferOwnership(listing.getHorseUuid(), player);
        if (transferred == null) {
            deliveredEntity.remove();
            plugin.getPayoutLedger().state(transaction, "REFUNDING");
            plugin.getPayoutLedger().state(transaction, refundPurchase(player, listing, itemCurrencyPurchase)
                    ? "REFUNDED" : "REVIEW");
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.purchase-failed"));
            return;
        }

        // Binds the spawned entity to the buyer's stored horse at the index the transfer assigned;
        // failure is undone the same way as a failed transfer.
        ClaimedHorse stored = plugin.getHorseStorageManager().replaceHorseEntity(
                player.getUniqueId(),
                transferred.getHorseIndex(),
                deliveredEntity);
        if (stored == null) {
            deliveredEntity.remove();
            plugin.getPayoutLedger().state(transaction, "REFUNDING");
            plugin.getPayoutLedger().state(transaction, refundPurchase(player, listing, itemCurrencyPurchase)
                    ? "REFUNDED" : "REVIEW");
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.purchase-failed"));
            return;
        }

        // The listing is removed and the ledger completed only after charging, spawning, transfer
        // and entity binding have all succeeded.
        plugin.getMarketManager().removeListing(listing.getListingId());
        plugin.getMountRecords().event(stored.getHorseUuid(), "SOLD transaction=" + transaction);
        plugin.getPayoutLedger().complete(transaction);

        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.purchased")
                .replace("%horse%", listing.getDisplayName())
                .replace("%price%", listing.formatPrice(plugin.getEconomyHook())));
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.vanilla-owner-updated"));

        // Only an online seller is told about the sale here.
        Player seller = Bukkit.getPlayer(listing.getSellerUuid());
        if (seller != null && seller.isOnline()) {
            seller.sendMessage(plugin.getLanguageManager().getPrefixed(seller, "market.sold")
                    .replace("%horse%", listing.getDisplayName())
                    .replace("%buyer%", player.getName())
                    .replace("%price%", listing.formatPrice(plugin.getEconomyHook())));
        }

        // Reopening shows the list without the sold listing, on the page the buyer came from,
        // clamped if it no longer exists.
        open(player, returnPage);
    }

    /**
     * Items are given back without a result check, so the return value reflects only the Vault
     * part: true when there is no Vault price or the deposit succeeded.
     */
    private boolean refundPurchase(Player player, MarketListing listing, boolean itemCurrencyPurchase) {
        if (itemCurrencyPurchase) {
            ItemCurrencyUtil.give(player, listing.getItemCurrencyPrice());
        }
        return !listing.hasVaultPrice() || plugin.getEconomyHook().deposit(
                player.getUniqueId(),
                player.getName(),
                listing.getPrice());
    }

    /**
     * Fills the lore template with listing values. Lines for an absent breeding quality are
     * dropped. The description block goes right after the last stat line, and the compare hint is
     * always appended last.
     */
    private List<String> replaceListingPlaceholders(Player player, List<String> lore, MarketListing listing, boolean ownListing) {
        LanguageManager language = plugin.getLanguageManager();
        List<String> formatted = new ArrayList<String>();
        int scoreInsertIndex = 0;
        String breedingQualityLore = getBreedingQualityLore(player, listing.getHorseUuid());
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
        // MountLoreUtil may remove breeding-quality lines for this mount type before placeholders
        // are processed.
        lore = MountLoreUtil.filterBreedingQuality(
                plugin, horse == null ? null : horse.getMountType(), lore);

        for (String line : lore) {
            // Skipped lines also leave scoreInsertIndex unchanged, since the continue comes before
            // the stat-line check.
            if (line.contains("%breeding_quality%") && (breedingQualityLore == null || breedingQualityLore.trim().isEmpty())) {
                continue;
            }

            formatted.add(line
                    .replace("%horse%", listing.getDisplayName())
                    .replace("%rarity%", getRarityDisplayName(listing.getRarity()))
                    .replace("%price%", listing.formatPrice(plugin.getEconomyHook()))
                    .replace("%seller%", listing.getSellerName())
                    .replace("%overall_score%", StatBarUtil.buildLore(language.get(player, "gui-items.market-browse.stat-labels.overall-score"), listing.getOverallScore(), "&e"))
                    .replace("%breeding_quality%", breedingQualityLore == null ? "" : breedingQualityLore)
                    .replace("%speed%", StatBarUtil.buildLore(language.get(player, "gui-items.market-browse.stat-labels.speed"), listing.getSpeedRating(), "&b"))
                    .replace("%jump%", StatBarUtil.buildLore(language.get(player, "gui-items.market-browse.stat-labels.jump"), listing.getJumpRating(), "&a"))
                    .replace("%health%", StatBarUtil.buildLore(language.get(player, "gui-items.market-browse.stat-labels.health"), listing.getHealthRating(), "&c"))
                    .replace("%purchase_action%", ownListing
                            ? language.get(player, "gui-items.market-browse.actions.own-listing")
                            : language.get(player, "gui-items.market-browse.actions.buy")));
            // Matched against the unreplaced template line. Example: template [name, speed, jump,
            // price] gives index 3, so the description is inserted before the price line; with no
            // stat lines the index stays 0 and the description goes at the top.
            if (line.matches(".*%(?:health|speed|jump|overall_score|breeding_quality)%.*")) {
                scoreInsertIndex = formatted.size();
            }
        }
        // The description is looked up by listing id; an empty string means none, and no label is
        // added.
        String description = plugin.getMountRecords().description(listing.getListingId());
        if (!description.isEmpty()) {
            List<String> block = new ArrayList<String>();
            block.add(language.get(player, "description.label"));
            block.addAll(MarketDescriptionText.render(description));
            formatted.addAll(scoreInsertIndex, block);
        }
        formatted.add(language.get(player, "release.compare-hint"));
        return formatted;
    }

    /**
     * Pages are zero-based internally but shown one-based. Example: page 0 of maxPage 2 shows 1 of
     * 3, previous unavailable and next available.
     */
    private List<String> replacePagePlaceholders(Player player, List<String> lore, int page, int maxPage) {
        LanguageManager language = plugin.getLanguageManager();
        List<String> formatted = new ArrayList<String>();
        for (String line : lore) {
            formatted.add(line
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1))
                    .replace("%previous_status%", page > 0
                            ? language.get(player, "gui-items.market-browse.page.available-previous")
                            : language.get(player, "gui-items.market-browse.page.no-previous"))
                    .replace("%next_status%", page < maxPage
                            ? language.get(player, "gui-items.market-browse.page.available-next")
                            : language.get(player, "gui-items.market-browse.page.no-next")));
        }
        return formatted;
    }

    /**
     * Returns the zero-based index of the last page: 28 listings give 0, 29 give 1, and an empty
     * list still gives 0 so page 0 is valid.
     */
    private int getMaxPage(int listingCount) {
        if (listingCount <= 0) {
            return 0;
        }
        return (listingCount - 1) / CONTENT_SLOTS.length;
    }

    /**
     * Covers the top row (0 to 8), the bottom row (45 to 53) and the first and last columns,
     * leaving exactly the 28 CONTENT_SLOTS free in a 54-slot chest.
     */
    private void fillBorder(Inventory inv) {
        for (int slot = 0; slot < inv.getSize(); slot++) {
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inv.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            }
        }
    }

    /**
     * Reads the tier's configured display name and falls back to the enum constant name when the
     * config has none.
     */
    private String getRarityDisplayName(HorseRarity rarity) {
        FileConfiguration config = plugin.getConfig();
        String path = "rarity.tiers." + rarity.getConfigKey() + ".display-name";
        return config.getString(path, rarity.name());
    }

    /**
     * Returns null when the stored horse is missing or its mount type does not show breeding
     * quality; null makes replaceListingPlaceholders drop the breeding-quality lines.
     */
    private String getBreedingQualityLore(Player player, UUID horseUuid) {
        ClaimedHorse claimedHorse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (claimedHorse == null || !MountLoreUtil.showsBreedingQuality(plugin, claimedHorse.getMountType())) {
            return null;
        }

        return StatBarUtil.buildLore(
                plugin.getLanguageManager().get(player, "gui-items.market-browse.stat-labels.breeding-quality"),
                claimedHorse.getBreedingQuality(),
                "&d");
    }

    /**
     * Per-inventory state: GuiClickUtil recognises the view by this holder's class, and each open
     * call creates a fresh holder, so slot mappings from an earlier render are never reused.
     */
    private static final class BrowseHolder implements InventoryHolder {
        private int page;
        /**
         * Maps raw content-slot numbers to listing ids for the page currently shown; slots with no
         * entry are not listings.
         */
        private final Map<Integer, UUID> listingsBySlot = new HashMap<Integer, UUID>();

        private BrowseHolder(int page) {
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
