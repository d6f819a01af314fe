/*
 * Builds a paged 54-slot chest view of a player's stored mounts and handles clicks inside it. open
 * lays out border and filler panes, a header, one spawn egg per stored mount on the requested
 * page, and navigation and store buttons, then lets the collection browser and the rewards menu
 * add their own items. Each opened view gets a fresh StorageHolder that records the owner, the
 * clamped page and which content slot maps to which withdrawable mount. The click handler reads
 * that holder back to route page turns, submenus, comparisons and withdrawals. A withdrawal runs
 * asynchronously and reopens the menu on the main thread once it finishes.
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

public final class HorseStorageMenu implements Listener {

    /**
     * The 28 interior slots of the 6x9 grid: rows 1 to 4, columns 1 to 7. Their count is the page
     * size, and their order decides where each mount on a page is placed.
     */
    private static final int[] CONTENT_SLOTS = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };

    private final NobleSteedsPlugin plugin;

    public HorseStorageMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the first page; out-of-range pages are clamped inside open(player, page).
     */
    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int page) {
        LanguageManager lang = plugin.getLanguageManager();

        String title = lang.get(player, "gui.horse-storage-title");
        // The holder starts with the requested page, which may be out of range; it is corrected
        // with setPage once the mount count is known.
        StorageHolder holder = new StorageHolder(player.getUniqueId(), page);

        Inventory inv = Bukkit.createInventory(holder, 54, title);
        fillBorder(inv);

        // Every content slot gets a blank pane first, so slots left unused on a short last page
        // still show filler.
        for (int slot : CONTENT_SLOTS) {
            inv.setItem(slot,
                new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                    .name(" ")
                    .build()
            );
        }

        List<ClaimedHorse> storedHorses = plugin.getHorseStorageManager().getStoredHorsesForOwner(player.getUniqueId());
        // The list returned by the collection browser replaces the stored list, so the header
        // count, paging and slot assignment all use it.
        storedHorses = plugin.getCollectionBrowser().mounts(player, "HorseStorageMenu", storedHorses);

        int maxPage = getMaxPage(storedHorses.size());
        // Clamps into 0..maxPage. With 30 mounts maxPage is 1, so a request for page 5 shows page
        // 1 and a request for page -1 shows page 0.
        int currentPage = Math.max(0, Math.min(page, maxPage));
        holder.setPage(currentPage);

        inv.setItem(4,
            new ItemBuilder(Material.CHEST)
                .name(lang.get(player, "gui-items.horse-storage.header.name"))
                .lore(replaceHeaderPlaceholders(
                    player,
                    lang.getList(player, "gui-items.horse-storage.header.lore"),
                    storedHorses.size(),
                    currentPage,
                    maxPage
                ))
                .build()
        );

        if (storedHorses.isEmpty()) {
            inv.setItem(22,
                new ItemBuilder(Material.BARRIER)
                    .name(lang.get(player, "gui-items.horse-storage.empty.name"))
                    .lore(lang.getList(player, "gui-items.horse-storage.empty.lore"))
                    .build()
            );
        } else {
            // With 30 mounts on page 1, startIndex is 28 and endIndex is min(56, 30) = 30, so
            // mounts 28 and 29 go to slots 10 and 11.
            int startIndex = currentPage * CONTENT_SLOTS.length;
            int endIndex = Math.min(startIndex + CONTENT_SLOTS.length, storedHorses.size());

            for (int i = startIndex; i < endIndex; i++) {
                int slot = CONTENT_SLOTS[i - startIndex];
                ClaimedHorse ch = storedHorses.get(i);
                boolean listed = plugin.getMarketManager().isHorseListed(ch.getHorseUuid());
                // Listed horses are shown but cannot be withdrawn from this menu
                if (!listed) {
                    // Only unlisted mounts are mapped in the holder, so a click on a listed mount
                    // finds no UUID and the status pass below skips it.
                    holder.setHorse(slot, ch.getHorseUuid());
                }

                inv.setItem(slot,
                    new ItemBuilder(MountVariantUtil.getSpawnEgg(ch.getMountType()))
                        .name(replaceMountNamePlaceholders(
                            player,
                            lang.get(player, listed
                                ? "gui-items.horse-storage.listed-mount.name"
                                : "gui-items.horse-storage.stored-mount.name"),
                            ch
                        ))
                        .lore(replaceMountPlaceholders(
                            player,
                            lang.getList(player, listed
                                ? "gui-items.horse-storage.listed-mount.lore"
                                : "gui-items.horse-storage.stored-mount.lore"),
                            ch,
                            listed
                        ))
                        .build()
                );
            }
        }

        inv.setItem(48,
            new ItemBuilder(Material.PAPER)
                .name(lang.get(player, "gui-items.horse-storage.previous-page.name"))
                .lore(replacePagePlaceholders(
                    player,
                    lang.getList(player, "gui-items.horse-storage.previous-page.lore"),
                    currentPage,
                    maxPage
                ))
                .build()
        );

        inv.setItem(49,
            new ItemBuilder(Material.CHEST)
                .name(lang.get(player, "gui-items.horse-storage.store-active.name"))
                .lore(lang.getList(player, "gui-items.horse-storage.store-active.lore"))
                .build()
        );

        inv.setItem(50,
            new ItemBuilder(Material.PAPER)
                .name(lang.get(player, "gui-items.horse-storage.next-page.name"))
                .lore(replacePagePlaceholders(
                    player,
                    lang.getList(player, "gui-items.horse-storage.next-page.lore"),
                    currentPage,
                    maxPage
                ))
                .build()
        );

        // With a storage limit of at most 28 and only one page, both page buttons are replaced by
        // filler, because every mount fits on one page.
        if (plugin.getStorageLimit(player) <= 28 && maxPage <= 0) {
            inv.setItem(48,
                new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                    .name(" ")
                    .build()
            );
            inv.setItem(50,
                new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                    .name(" ")
                    .build()
            );
        }

        // Status items are added only for slots the holder maps, which are the unlisted mounts on
        // this page.
        for (int slot : CONTENT_SLOTS) {
            UUID horseUuid = holder.getHorse(slot);
            if (horseUuid != null) {
                plugin.getCollectionBrowser().addStatus(
                    player,
                    inv,
                    slot,
                    plugin.getHorseStorageManager().getClaimedHorse(horseUuid)
                );
            }
        }
        // Runs after every item is placed, so the browser's decorations can overwrite any slot set
        // above.
        plugin.getCollectionBrowser().decorate(player, "HorseStorageMenu", inv);

        if (plugin.getMountRewardsMenu() != null) {
            plugin.getMountRewardsMenu().decorate(player, inv);
        }

        player.openInventory(inv);
    }

    /**
     * Routes clicks in this menu in a fixed order: ownership check, rewards button, collection
     * browser, page and store buttons, then the withdraw permission, comparison and withdrawal.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, StorageHolder.class)) {
            return;
        }

        // The event is cancelled as soon as it belongs to this menu, so every early return below
        // still leaves items in place.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, StorageHolder.class)) {
            return;
        }

        LanguageManager lang = plugin.getLanguageManager();
        StorageHolder holder = GuiClickUtil.getTopHolder(event, StorageHolder.class);
        if (holder == null) {
            return;
        }

        // A holder owned by another player closes the view and denies the click.
        if (!holder.getOwnerUuid().equals(player.getUniqueId())) {
            player.closeInventory();
            player.sendMessage(lang.getPrefixed(player, "general.no-permission"));
            return;
        }

        int slot = event.getRawSlot();
        // Slot 47 opens the rewards menu only while the player has pending rewards. Its callback
        // reopens this menu at the same page.
        if (slot == 47 && plugin.getMountRewardManager() != null && !plugin.getMountRewardManager().pending(player.getUniqueId()).isEmpty()) {
            plugin.getMountRewardsMenu().open(player, 0, () -> open(player, holder.getPage()));
            return;
        }

        // The collection browser gets the click before the fixed buttons. When it returns true,
        // the click is considered handled, and the callback it receives reopens this menu at page
        // 0.
        if (plugin.getCollectionBrowser().click(player, "HorseStorageMenu", slot, event.isRightClick(), () -> open(player, 0))) {
            return;
        }

        if (slot == 48) {
            // The page can drop to -1 here; open clamps it back to 0. Likewise the next-page click
            // below is clamped to maxPage.
            open(player, holder.getPage() - 1);
            return;
        }

        if (slot == 49) {
            plugin.getHorseStorageStoreMenu().open(player);
            return;
        }

        if (slot == 50) {
            open(player, holder.getPage() + 1);
            return;
        }

        // The permission is checked only after the navigation buttons, so a player without the
        // withdraw action can still browse and switch pages.
        if (!plugin.requireAction(player, "noblesteeds.storage.withdraw")) {
            return;
        }

        // Null for border, filler, button, empty and listed-mount slots, so those clicks do
        // nothing.
        UUID horseUuid = holder.getHorse(slot);
        if (horseUuid == null) {
            return;
        }

        // Shift plus right click compares the mount instead of withdrawing it, and it skips the
        // availability checks below.
        if (event.isShiftClick() && event.isRightClick()) {
            plugin.getCollectionBrowser().compare(player, horseUuid);
            return;
        }
        // The mount is looked up again because it may have been removed or listed since the menu
        // was built; each failure reports the reason and redraws the page.
        ClaimedHorse storedHorse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (storedHorse == null) {
            player.sendMessage(lang.getPrefixed(player, "storage.restore-failed"));
            open(player, holder.getPage());
            return;
        }

        if (plugin.getMarketManager().isHorseListed(storedHorse.getHorseUuid())) {
            player.sendMessage(lang.getPrefixed(player, "storage.listed-restore-blocked"));
            open(player, holder.getPage());
            return;
        }

        // -1 means the player has no free active slot under their claim limit, so the restored
        // mount would have nowhere to go.
        if (plugin.getHorseStorageManager().getFirstAvailableHorseIndex(player.getUniqueId(), plugin.getClaimLimit(player)) == -1) {
            player.sendMessage(lang.getPrefixed(player, "storage.no-active-slot"));
            open(player, holder.getPage());
            return;
        }

        // The completion callback may run off the main thread, so the Bukkit scheduler moves the
        // messaging and reopening back onto it.
        plugin.getHorseStorageManager().restoreHorseAsync(player, horseUuid).whenComplete((restoredHorse, throwable) ->
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // The player may log out while the restore is running; nothing is shown then.
                if (!player.isOnline()) {
                    return;
                }

                if (throwable != null || restoredHorse == null) {
                    player.sendMessage(lang.getPrefixed(player, "storage.restore-failed"));
                } else {
                    player.sendMessage(lang.getPrefixed(player, "storage.restored")
                        .replace("%horse%", restoredHorse.getDisplayName())
                        .replace("%slot%", String.valueOf(restoredHorse.getHorseIndex())));
                }

                // The menu is reopened after both success and failure, so the withdrawn mount
                // disappears from the list or the page is redrawn as it was.
                open(player, holder.getPage());
            })
        );
    }

    /**
     * Edits the lore list in place and returns it. Pages are zero-based inside the code and shown
     * one-based, so page 0 of maxPage 1 reads as 1 of 2.
     */
    private List<String> replaceHeaderPlaceholders(Player player, List<String> lore, int storedCount, int page, int maxPage) {
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i)
                .replace("%stored_count%", String.valueOf(storedCount))
                .replace("%active_count%", String.valueOf(plugin.getHorseStorageManager().getClaimedHorseCount(player.getUniqueId())))
                .replace("%max_active%", String.valueOf(plugin.getClaimLimit(player)))
                .replace("%page%", String.valueOf(page + 1))
                .replace("%max_page%", String.valueOf(maxPage + 1));

            lore.set(i, line);
        }
        return lore;
    }

    /**
     * The previous-page status reads as available when page > 0, and the next-page status when
     * page < maxPage. On a single page both read as unavailable.
     */
    private List<String> replacePagePlaceholders(Player player, List<String> lore, int page, int maxPage) {
        LanguageManager lang = plugin.getLanguageManager();
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i)
                .replace("%page%", String.valueOf(page + 1))
                .replace("%max_page%", String.valueOf(maxPage + 1))
                .replace("%previous_status%", page > 0
                    ? lang.get(player, "gui-items.horse-storage.page.available")
                    : lang.get(player, "gui-items.horse-storage.page.unavailable"))
                .replace("%next_status%", page < maxPage
                    ? lang.get(player, "gui-items.horse-storage.page.available")
                    : lang.get(player, "gui-items.horse-storage.page.unavailable"));

            lore.set(i, line);
        }
        return lore;
    }

    private String replaceMountNamePlaceholders(Player player, String text, ClaimedHorse horse) {
        return text
            .replace("%horse%", horse.getDisplayName())
            .replace("%slot%", String.valueOf(horse.getHorseIndex()));
    }

    /**
     * Breeding-quality lines are filtered out for mount types that do not show them, and
     * %breeding_quality_bar% then becomes an empty string. Null lines are left as they are.
     */
    private List<String> replaceMountPlaceholders(Player player, List<String> lore, ClaimedHorse horse, boolean listed) {
        lore = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), lore);
        LanguageManager lang = plugin.getLanguageManager();
        String breedingQualityLine = MountLoreUtil.showsBreedingQuality(plugin, horse.getMountType())
            ? StatBarUtil.buildLore(plugin.getLanguageManager().get(player, "release.breeding"), horse.getBreedingQuality(), "&d")
            : "";
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i);
            if (line == null) {
                continue;
            }

            lore.set(i, line
                .replace("%horse%", horse.getDisplayName())
                .replace("%slot%", String.valueOf(horse.getHorseIndex()))
                .replace("%type%", horse.getMountType())
                .replace("%rarity%", getRarityDisplayName(horse.getRarity()))
                .replace("%overall_bar%", StatBarUtil.buildLore("&7Overall Score", horse.getOverallScore(), "&e"))
                .replace("%breeding_quality_bar%", breedingQualityLine)
                .replace("%speed_bar%", StatBarUtil.buildLore("&bSpeed", horse.getSpeedRating(), "&b"))
                .replace("%jump_bar%", StatBarUtil.buildLore("&aJump", horse.getJumpRating(), "&a"))
                .replace("%health_bar%", StatBarUtil.buildLore("&cHealth", horse.getHealthRating(), "&c"))
                .replace("%alive%", horse.isAlive() ? lang.get(player, "gui-items.status.yes") : lang.get(player, "gui-items.status.no"))
                .replace("%listed%", listed ? lang.get(player, "gui-items.status.yes") : lang.get(player, "gui-items.status.no")));
        }
        return lore;
    }

    /**
     * Zero-based index of the last page: 0 mounts gives 0, 28 gives 0, 29 gives 1, and 57 gives 2.
     */
    private int getMaxPage(int storedCount) {
        if (storedCount <= 0) {
            return 0;
        }
        return (storedCount - 1) / CONTENT_SLOTS.length;
    }

    /**
     * Fills the top row (0 to 8), the bottom row (45 to 53) and the first and last columns. In a
     * 54-slot inventory this leaves exactly the 28 CONTENT_SLOTS.
     */
    private void fillBorder(Inventory inv) {
        for (int slot = 0; slot < inv.getSize(); slot++) {
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inv.setItem(slot,
                    new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                        .name(" ")
                        .build()
                );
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
     * Per-view state attached to the inventory as its holder. The click handler recognises this
     * menu by the holder type and reads the owner, the page and the slot-to-mount map from it.
     */
    private static final class StorageHolder implements InventoryHolder {
        private final UUID ownerUuid;
        private int page;
        private final Map<Integer, UUID> horsesBySlot = new HashMap<>();

        private StorageHolder(UUID ownerUuid, int page) {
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

        /**
         * The mapping covers only the page this holder was created for; reopening builds a new
         * holder with a new map.
         */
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
