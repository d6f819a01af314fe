/*
 * Builds and runs a paged 54-slot chest menu that lists a player's claimed mounts and routes
 * clicks on it. open works out the page count from the larger of the claim limit and the highest
 * stored horse index. It fills the border and a 7×4 grid with one spawn egg per mount, and records
 * which slot holds which unlisted mount in a per-inventory MyHorsesHolder. onInventoryClick reads
 * that holder back to turn page buttons, the rewards button, collection-browser controls and mount
 * eggs into actions. Each action reopens this menu or hands off to another menu.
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

public final class MyHorsesMenu implements Listener {

    /**
     * The inner 7×4 grid of a 6-row chest: rows 1 to 4, columns 1 to 7. Its 28 entries set how
     * many mounts fit on one page, and list position N on a page maps to HORSE_SLOTS[N - start].
     */
    private static final int[] HORSE_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final NobleSteedsPlugin plugin;

    public MyHorsesMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        open(player, 0);
    }

    /**
     * Rebuilds the whole inventory from storage on every call, so page turns and refreshes after
     * an action always show current data instead of patching an open view.
     */
    public void open(Player player, int requestedPage) {
        LanguageManager lang = plugin.getLanguageManager();

        String title = lang.get(player, "gui.my-horses-title");
        int allowedHorses = plugin.getClaimLimit(player);
        int highestIndex = plugin.getHorseStorageManager().getHighestHorseIndex(player.getUniqueId());
        // Pages are sized by whichever is larger, the claim limit or the highest used index, so
        // indices above a lowered limit stay reachable. With a limit of 30 and a highest index of
        // 5, 30 is used, which gives two pages.
        int totalHorses = Math.max(allowedHorses, highestIndex);
        int maxPage = getMaxPage(totalHorses);
        // Clamps the request into 0..maxPage, so the previous and next buttons can pass page-1 or
        // page+1 without bounds checks. A request of -1 opens page 0, and 5 with maxPage 1 opens
        // page 1.
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        // The holder stores the page that was actually shown, after clamping. Click handling
        // relies on it for relative navigation and for the slot-to-mount map.
        MyHorsesHolder holder = new MyHorsesHolder(player.getUniqueId(), page, maxPage);
        Inventory inventory = Bukkit.createInventory(holder, 54, title);
        fillBorder(inventory);

        // Every grid slot starts as a filler pane, and only slots that receive a mount are
        // overwritten below.
        for (int slot : HORSE_SLOTS) {
            inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                    .name(" ")
                    .build());
        }

        // A favorite that is currently listed on the market counts as no favorite, so the header
        // shows the barrier and no-favorite text for it.
        ClaimedHorse favoriteHorse = getUsableFavoriteHorse(player.getUniqueId());
        inventory.setItem(4, new ItemBuilder(favoriteHorse == null
                ? Material.BARRIER
                : Material.NETHER_STAR)
                .name(favoriteHorse == null
                        ? lang.get(player, "gui-items.my-horses.no-favorite.name")
                        : lang.get(player, "gui-items.my-horses.header.name"))
                .lore(favoriteHorse == null
                        ? lang.getList(player, "gui-items.my-horses.no-favorite.lore")
                        : replaceHeaderPlaceholders(player, lang.getList(player, "gui-items.my-horses.header.lore"),
                        favoriteHorse, allowedHorses))
                .build());

        List<ClaimedHorse> horses = plugin.getCollectionBrowser().mounts(player, "MyHorsesMenu", plugin.getHorseStorageManager().getHorsesForOwner(player.getUniqueId()));
        // Positions are 1-based within the list. Page 0 covers positions 1 to 28 and page 1 covers
        // 29 to 56. end is capped at the list size, so a short last page leaves the remaining grid
        // slots as panes.
        int start = page * HORSE_SLOTS.length + 1;
        int end = Math.min(horses.size(), start + HORSE_SLOTS.length - 1);
        for (int position = start; position <= end; position++) {
            int slot = HORSE_SLOTS[position - start];
            ClaimedHorse horse = horses.get(position - 1);
            // Null entries in the list leave their grid slot as a pane and are not registered in
            // the holder.
            if (horse != null) {
                MarketListing listing = plugin.getMarketManager().getListingForHorse(horse.getHorseUuid());
                // A listed mount gets an egg but is deliberately not put into the holder map. Its
                // slot therefore returns null in onInventoryClick, and clicking it does nothing.
                if (listing != null) {
                    inventory.setItem(slot, new ItemBuilder(MountVariantUtil.getSpawnEgg(horse.getMountType()))
                            .name(replaceMountNamePlaceholders(lang.get(player, "gui-items.my-horses.listed-mount.name"), horse))
                            .lore(replaceMountPlaceholders(player, lang.getList(player, "gui-items.my-horses.listed-mount.lore"), horse, listing))
                            .build());
                } else {
                    // Only unlisted mounts are registered. This map is the sole link between a
                    // clicked slot and a horse UUID.
                    holder.setHorse(slot, horse.getHorseUuid());
                    inventory.setItem(slot, new ItemBuilder(MountVariantUtil.getSpawnEgg(horse.getMountType()))
                            .name(replaceMountNamePlaceholders(lang.get(player, "gui-items.my-horses.mount.name"), horse))
                            .lore(replaceMountPlaceholders(player, lang.getList(player, "gui-items.my-horses.mount.lore"), horse, null))
                            .build());
                }
            }
        }

        inventory.setItem(45, new ItemBuilder(Material.PAPER)
                .name(lang.get(player, "gui-items.admin-claimed-horses.previous-page.name"))
                .lore(replacePagePlaceholders(player, lang.getList(player, "gui-items.admin-claimed-horses.previous-page.lore"), page, maxPage))
                .build());

        inventory.setItem(49, new ItemBuilder(Material.BOOK)
                .name(lang.get(player, "gui-items.my-horses.help.name"))
                .lore(replaceHelpPlaceholders(lang.getList(player, "gui-items.my-horses.help.lore"), allowedHorses))
                .build());

        inventory.setItem(53, new ItemBuilder(Material.PAPER)
                .name(lang.get(player, "gui-items.admin-claimed-horses.next-page.name"))
                .lore(replacePagePlaceholders(player, lang.getList(player, "gui-items.admin-claimed-horses.next-page.lore"), page, maxPage))
                .build());

        // With a single page, the paper buttons placed just above are overwritten with panes.
        // Clicks on 45 and 53 still reopen the menu, but the clamp keeps it on page 0.
        if (maxPage <= 0) {
            inventory.setItem(45, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            inventory.setItem(53, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }

        // Runs after every slot is filled. It gets the finished layout and can place its own items
        // on top.
        plugin.getCollectionBrowser().decorate(player, "MyHorsesMenu", inventory);
        // Status is added only for slots the holder registered, so listed mounts and empty slots
        // are skipped.
        for (int slot : HORSE_SLOTS) {
            UUID horseUuid = holder.getHorse(slot);
            if (horseUuid != null) {
                plugin.getCollectionBrowser().addStatus(player, inventory, slot, plugin.getHorseStorageManager().getClaimedHorse(horseUuid));
            }
        }
        if (plugin.getMountRewardsMenu() != null) {
            plugin.getMountRewardsMenu().decorate(player, inventory);
        }

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Any click that the utility treats as part of this menu is cancelled before further
        // checks, so items cannot be moved even when the click lands in the player's own
        // inventory.
        if (!GuiClickUtil.isManagedGui(event, MyHorsesHolder.class)) {
            return;
        }

        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (!GuiClickUtil.isTopInventoryClick(event, MyHorsesHolder.class)) {
            return;
        }

        MyHorsesHolder holder = GuiClickUtil.getTopHolder(event, MyHorsesHolder.class);
        if (holder == null) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();
        // The rewards button is handled only when the reward manager exists and this player has
        // pending rewards. Otherwise the click falls through to the other handlers.
        if (slot == 47 && plugin.getMountRewardManager() != null
                && !plugin.getMountRewardManager().pending(player.getUniqueId()).isEmpty()) {
            // The callback reopens this menu at the page that was showing, so closing the rewards
            // menu returns the player to the same place.
            plugin.getMountRewardsMenu().open(player, 0, () -> open(player, holder.getPage()));
            return;
        }
        // The collection browser gets the click before page and mount handling. When it reports
        // the click as consumed, nothing else runs, and its callback reopens at page 0.
        if (plugin.getCollectionBrowser().click(player, "MyHorsesMenu", slot, event.isRightClick(), () -> open(player, 0))) {
            return;
        }

        // Page buttons pass page-1 and page+1 without checking range. open clamps the value, so
        // pressing previous on the first page just redraws page 0.
        if (slot == 45) {
            open(player, holder.getPage() - 1);
            return;
        }

        if (slot == 53) {
            open(player, holder.getPage() + 1);
            return;
        }

        // Border panes, filler panes and listed mounts have no entry in the holder, so clicks on
        // them stop here.
        UUID horseUuid = holder.getHorse(slot);
        if (horseUuid == null) {
            return;
        }
        // Shift plus right click compares the mount and is checked before the horse is loaded, so
        // comparing never opens the manage menu.
        if (event.isShiftClick() && event.isRightClick()) {
            plugin.getCollectionBrowser().compare(player, horseUuid);
            return;
        }

        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        // The horse may have been removed since the menu was drawn. Reopening redraws the page
        // from current storage.
        if (horse == null) {
            open(player, holder.getPage());
            return;
        }

        // The mount may have been listed after this view was drawn, so the market check is
        // repeated at click time. The player is told why, and the menu is redrawn.
        if (plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
            player.sendMessage(plugin.getLanguageManager()
                    .getPrefixed(player, "market.listed-management-blocked")
                    .replace("%horse%", horse.getDisplayName()));
            open(player, holder.getPage());
            return;
        }

        plugin.getHorseManageMenu().open(player, horse.getHorseIndex());
    }

    /**
     * Turns a slot count into the last zero-based page index. 0 gives 0, 28 gives ceil(1.0) - 1 =
     * 0, 29 gives ceil(1.04) - 1 = 1, and 57 gives 2.
     */
    private int getMaxPage(int totalHorses) {
        if (totalHorses <= 0) {
            return 0;
        }

        return Math.max(0, (int) Math.ceil((double) totalHorses / HORSE_SLOTS.length) - 1);
    }

    /**
     * Rewrites the given lore list in place and returns that same list. The stored count, active
     * count and claim limit are filled on every line.
     */
    private List<String> replaceHeaderPlaceholders(Player player, List<String> loreLines, ClaimedHorse favoriteHorse, int allowedHorses) {
        LanguageManager lang = plugin.getLanguageManager();
        String favoriteName = favoriteHorse == null
                ? lang.get(player, "gui-items.status.none")
                : favoriteHorse.getDisplayName();

        for (int i = 0; i < loreLines.size(); i++) {
            loreLines.set(i, loreLines.get(i)
                    .replace("%active_count%", String.valueOf(plugin.getHorseStorageManager().getClaimedHorseCount(player.getUniqueId())))
                    .replace("%max_active%", String.valueOf(allowedHorses))
                    .replace("%stored_count%", String.valueOf(plugin.getHorseStorageManager().getStoredHorseCount(player.getUniqueId())))
                    .replace("%favorite%", favoriteName));
        }

        return loreLines;
    }

    /**
     * Pages are shown 1-based. On page 0 of maxPage 1, %page% becomes 1 and %max_page% becomes 2,
     * previous shows the unavailable status and next shows available. Both buttons use the same
     * lore, so both statuses can appear on either.
     */
    private List<String> replacePagePlaceholders(Player player, List<String> loreLines, int page, int maxPage) {
        LanguageManager lang = plugin.getLanguageManager();

        for (int i = 0; i < loreLines.size(); i++) {
            loreLines.set(i, loreLines.get(i)
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1))
                    .replace("%previous_status%", page > 0
                            ? lang.get(player, "gui-items.admin-claimed-horses.page.available")
                            : lang.get(player, "gui-items.admin-claimed-horses.page.unavailable"))
                    .replace("%next_status%", page < maxPage
                            ? lang.get(player, "gui-items.admin-claimed-horses.page.available")
                            : lang.get(player, "gui-items.admin-claimed-horses.page.unavailable")));
        }

        return loreLines;
    }

    private List<String> replaceHelpPlaceholders(List<String> loreLines, int allowedHorses) {
        for (int i = 0; i < loreLines.size(); i++) {
            loreLines.set(i, loreLines.get(i)
                    .replace("%max_active%", String.valueOf(allowedHorses))
                    .replace("14", String.valueOf(allowedHorses)));
        }

        return loreLines;
    }

    private List<String> replaceSlotPlaceholder(List<String> loreLines, int slot) {
        for (int i = 0; i < loreLines.size(); i++) {
            loreLines.set(i, loreLines.get(i).replace("%slot%", String.valueOf(slot)));
        }

        return loreLines;
    }

    /**
     * Applies the same name tokens as the mount lore. Favorites get the gold star prefix, and
     * %slot% is the horse's storage index rather than its grid slot.
     */
    private String replaceMountNamePlaceholders(String name, ClaimedHorse horse) {
        return name
                .replace("%favorite_prefix%", horse.isFavorite() ? "&6★ " : "")
                .replace("%horse%", horse.getDisplayName())
                .replace("%slot%", String.valueOf(horse.getHorseIndex()));
    }

    private List<String> replaceMountPlaceholders(Player player, List<String> loreLines, ClaimedHorse horse,
            MarketListing listing) {
        // Breeding-quality lines are filtered for this mount type before substitution, and the
        // breeding bar below is blank when the type does not show it. The two steps therefore
        // agree on whether that stat appears.
        loreLines = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), loreLines);
        LanguageManager lang = plugin.getLanguageManager();
        // The market status is built once per mount. The listed form includes the listing price
        // formatted through the economy hook.
        String marketStatus = listing == null
                ? lang.get(player, "gui-items.my-horses.market.not-listed")
                : lang.get(player, "gui-items.my-horses.market.listed")
                        .replace("%price%", listing.formatPrice(plugin.getEconomyHook()));
        String breedingQualityLine = MountLoreUtil.showsBreedingQuality(plugin, horse.getMountType())
                ? StatBarUtil.buildLore(plugin.getLanguageManager().get(player, "release.breeding"),
                        horse.getBreedingQuality(), "&d")
                : null;

        for (int i = 0; i < loreLines.size(); i++) {
            String line = loreLines.get(i);
            // Null lines are left as they are instead of being substituted.
            if (line == null) {
                continue;
            }

            loreLines.set(i, line
                    .replace("%favorite_prefix%", horse.isFavorite() ? "&6★ " : "")
                    .replace("%horse%", horse.getDisplayName())
                    .replace("%slot%", String.valueOf(horse.getHorseIndex()))
                    .replace("%type%", horse.getMountType())
                    .replace("%rarity%", getRarityDisplayName(horse.getRarity()))
                    .replace("%overall_bar%", StatBarUtil.buildLore("&7Overall Score", horse.getOverallScore(), "&e"))
                    .replace("%breeding_quality_bar%", breedingQualityLine == null ? "" : breedingQualityLine)
                    .replace("%speed_bar%", StatBarUtil.buildLore("&bSpeed", horse.getSpeedRating(), "&b"))
                    .replace("%jump_bar%", StatBarUtil.buildLore("&aJump", horse.getJumpRating(), "&a"))
                    .replace("%health_bar%", StatBarUtil.buildLore("&cHealth", horse.getHealthRating(), "&c"))
                    .replace("%alive%", horse.isAlive()
                            ? lang.get(player, "gui-items.status.yes")
                            : lang.get(player, "gui-items.status.no"))
                    .replace("%shared%", horse.isShared()
                            ? lang.get(player, "gui-items.status.on")
                            : lang.get(player, "gui-items.status.off"))
                    .replace("%stable_set%", horse.hasStable()
                            ? lang.get(player, "gui-items.status.yes")
                            : lang.get(player, "gui-items.status.no"))
                    .replace("%at_stable%", horse.isAtStable()
                            ? lang.get(player, "gui-items.status.yes")
                            : lang.get(player, "gui-items.status.no"))
                    .replace("%favorite%", horse.isFavorite()
                            ? lang.get(player, "gui-items.status.yes")
                            : lang.get(player, "gui-items.status.no"))
                    .replace("%market_status%", marketStatus));
        }

        return loreLines;
    }

    /**
     * Returns the stored favorite only while it is not listed on the market. Otherwise it returns
     * null, and the header then shows the no-favorite item.
     */
    private ClaimedHorse getUsableFavoriteHorse(UUID ownerUuid) {
        ClaimedHorse favoriteHorse = plugin.getHorseStorageManager().getFavoriteHorse(ownerUuid);
        if (favoriteHorse == null) {
            return null;
        }

        if (plugin.getMarketManager().isHorseListed(favoriteHorse.getHorseUuid())) {
            return null;
        }

        return favoriteHorse;
    }

    /**
     * Covers the top and bottom rows and the first and last columns. In a 54-slot chest that is
     * slots 0–8, 45–53 and every slot whose index mod 9 is 0 or 8.
     */
    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                        .name(" ")
                        .build());
            }
        }
    }

    /**
     * Looks up the tier's configured display name and falls back to the enum constant name when
     * that path is missing.
     */
    private String getRarityDisplayName(HorseRarity rarity) {
        FileConfiguration config = plugin.getConfig();
        String path = "rarity.tiers." + rarity.getConfigKey() + ".display-name";
        return config.getString(path, rarity.name());
    }

    /**
     * Marks an inventory as this menu and carries per-view state: the page it was drawn at and the
     * slots holding clickable mounts. A new holder is made on each open, so state never leaks
     * between views or players.
     */
    private static final class MyHorsesHolder implements InventoryHolder {

        private final UUID ownerUuid;
        /**
         * Filled only while the menu is built. It maps a raw grid slot to the UUID of the unlisted
         * mount drawn there.
         */
        private final Map<Integer, UUID> horsesBySlot = new HashMap<>();
        private int page;
        private final int maxPage;

        private MyHorsesHolder(UUID ownerUuid, int page, int maxPage) {
            this.ownerUuid = ownerUuid;
            this.page = page;
            this.maxPage = maxPage;
        }

        private UUID getOwnerUuid() {
            return ownerUuid;
        }

        private int getPage() {
            return page;
        }

        private int getMaxPage() {
            return maxPage;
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
