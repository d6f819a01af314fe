/*
 * Builds and handles a paged 54-slot chest menu from which a player picks one of their mounts to
 * deposit into storage. open fetches the player's horses from the storage manager and passes them
 * through the collection browser. It then draws a border, a 7x4 content grid, a header and
 * navigation buttons, and records in a fresh StoreHolder which grid slot shows which horse UUID.
 * The click listener reads that holder to resolve the clicked horse, checks ownership and the
 * storage limit again, and starts an asynchronous store. When the store finishes, it returns to
 * the server thread to message the player and open a menu. The page lives only in the holder, so
 * each page change rebuilds a new inventory.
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
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class HorseStorageStoreMenu implements Listener {

    /**
     * The inner area of a 6-row chest: rows 1 to 4 and columns 1 to 7 (zero-based), 28 slots in
     * all. Its length sets both where horses are placed and how many fit on a page.
     */
    private static final int[] CONTENT_SLOTS = new int[]{
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final NobleSteedsPlugin plugin;

    public HorseStorageStoreMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        open(player, 0);
    }

    /**
     * The page argument may be out of range, for example from the previous and next buttons. It is
     * clamped only after the horse count is known. With 30 horses, maxPage is 1, so page -1
     * becomes 0 and page 5 becomes 1.
     */
    public void open(Player player, int page) {
        LanguageManager lang = plugin.getLanguageManager();
        String title = lang.get(player, "gui.horse-storage-store-title");
        // The holder starts with the requested page and is corrected by setPage once the clamped
        // page is known.
        StoreHolder holder = new StoreHolder(player.getUniqueId(), page);
        Inventory inventory = Bukkit.createInventory(holder, 54, title);

        fillBorder(inventory);

        // Blank panes go into every grid slot first, so slots left unused on a partial last page
        // still look filled.
        for (int contentSlot : CONTENT_SLOTS) {
            inventory.setItem(contentSlot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                    .name(" ")
                    .build());
        }

        List<ClaimedHorse> activeHorses = plugin.getHorseStorageManager().getHorsesForOwner(player.getUniqueId());
        activeHorses = plugin.getCollectionBrowser().mounts(player, "HorseStorageStoreMenu", activeHorses);
        int maxPage = getMaxPage(activeHorses.size());
        int safePage = Math.max(0, Math.min(page, maxPage));
        holder.setPage(safePage);

        int limit = plugin.getStorageLimit(player);
        int storedCount = plugin.getHorseStorageManager().getStoredHorseCount(player.getUniqueId());

        inventory.setItem(4, new ItemBuilder(Material.CHEST)
                .name(lang.get(player, "gui-items.horse-storage-store.header.name"))
                .lore(replaceHeaderPlaceholders(
                        player,
                        lang.getList(player, "gui-items.horse-storage-store.header.lore"),
                        activeHorses.size(),
                        storedCount,
                        limit,
                        safePage,
                        maxPage
                ))
                .build());

        // Slot 22 is in the middle of the content grid.
        if (activeHorses.isEmpty()) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(lang.get(player, "gui-items.horse-storage-store.empty.name"))
                    .lore(lang.getList(player, "gui-items.horse-storage-store.empty.lore"))
                    .build());
        } else {
            // Example: on page 1 with 30 horses, start is 28 and end is min(56, 30) = 30, so only
            // grid slots 10 and 11 get horses.
            int start = safePage * CONTENT_SLOTS.length;
            int end = Math.min(start + CONTENT_SLOTS.length, activeHorses.size());

            for (int index = start; index < end; index++) {
                int slot = CONTENT_SLOTS[index - start];
                ClaimedHorse horse = activeHorses.get(index);
                boolean listed = plugin.getMarketManager().isHorseListed(horse.getHorseUuid());
                // storedCount does not change inside the loop, so atLimit is the same for every
                // horse on the page. When it is true, no slot is registered in the holder, and
                // clicks on these items find no UUID.
                boolean atLimit = storedCount >= limit;

                if (!atLimit) {
                    holder.setHorse(slot, horse.getHorseUuid());
                }

                String path;
                Material item;
                // Listed takes priority over atLimit when choosing the display. A listed horse at
                // the limit shows the listed item but is still not registered.
                if (listed) {
                    path = "gui-items.horse-storage-store.listed-mount";
                    item = MountVariantUtil.getSpawnEgg(horse.getMountType());
                } else if (atLimit) {
                    path = "gui-items.horse-storage-store.storage-full-mount";
                    item = Material.BARRIER;
                } else {
                    path = "gui-items.horse-storage-store.active-mount";
                    item = MountVariantUtil.getSpawnEgg(horse.getMountType());
                }

                inventory.setItem(slot, new ItemBuilder(item)
                        .name(replaceMountNamePlaceholders(lang.get(player, path + ".name"), horse))
                        .lore(replaceMountPlaceholders(player, lang.getList(player, path + ".lore"), horse, listed, atLimit))
                        .build());
            }
        }

        // The back button (49) and the page buttons (45 and 53) sit in the bottom border row and
        // overwrite its panes.
        inventory.setItem(49, new ItemBuilder(Material.BARRIER)
                .name(lang.get(player, "gui-items.horse-storage-store.back.name"))
                .lore(lang.getList(player, "gui-items.horse-storage-store.back.lore"))
                .build());

        inventory.setItem(45, new ItemBuilder(Material.PAPER)
                .name(lang.get(player, "gui-items.horse-storage-store.previous-page.name"))
                .lore(replacePagePlaceholders(
                        player,
                        lang.getList(player, "gui-items.horse-storage-store.previous-page.lore"),
                        safePage,
                        maxPage
                ))
                .build());

        inventory.setItem(53, new ItemBuilder(Material.PAPER)
                .name(lang.get(player, "gui-items.horse-storage-store.next-page.name"))
                .lore(replacePagePlaceholders(
                        player,
                        lang.getList(player, "gui-items.horse-storage-store.next-page.lore"),
                        safePage,
                        maxPage
                ))
                .build());

        // The page buttons are hidden only when the player's claim limit fits on one page and
        // there is only one page. If the claim limit is above 28, the buttons stay visible even
        // when a single page is shown.
        if (plugin.getClaimLimit(player) <= 28 && maxPage <= 0) {
            inventory.setItem(45, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            inventory.setItem(53, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }

        // Runs after every menu item has been placed and before the inventory is shown.
        plugin.getCollectionBrowser().decorate(player, "HorseStorageStoreMenu", inventory);
        player.openInventory(inventory);
    }

    /**
     * The checks run in a fixed order: managed-GUI test, cancel, player check, top-inventory test,
     * holder lookup, owner match, browser handling, navigation, deposit permission, slot lookup.
     * Each one returns early when it fails.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, StoreHolder.class)) {
            return;
        }

        // Cancelled before the player and top-inventory checks, so every event that passes
        // isManagedGui is cancelled even if it is ignored afterwards.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, StoreHolder.class)) {
            return;
        }

        LanguageManager lang = plugin.getLanguageManager();
        StoreHolder holder = GuiClickUtil.getTopHolder(event, StoreHolder.class);
        if (holder == null) {
            return;
        }

        // The holder is bound to the player who opened the inventory. Any other clicker has the
        // view closed and gets a no-permission message.
        if (!holder.getOwnerUuid().equals(player.getUniqueId())) {
            player.closeInventory();
            player.sendMessage(lang.getPrefixed(player, "general.no-permission"));
            return;
        }

        // The raw slot numbers 0 to 53 belong to the top chest, matching the slot numbers used in
        // open.
        int slot = event.getRawSlot();

        // The collection browser handles the click first. If it reports the click as handled,
        // nothing else runs, and its refresh callback reopens this menu at page 0.
        if (plugin.getCollectionBrowser().click(player, "HorseStorageStoreMenu", slot, event.isRightClick(), () -> open(player, 0))) {
            return;
        }

        // Returns to the storage menu and passes on this menu's page index.
        if (slot == 49) {
            plugin.getHorseStorageMenu().open(player, holder.getPage());
            return;
        }

        // The page is shifted by one without a bounds check. open clamps it, so clicking previous
        // on page 0 simply rebuilds page 0.
        if (slot == 45) {
            open(player, holder.getPage() - 1);
            return;
        }

        if (slot == 53) {
            open(player, holder.getPage() + 1);
            return;
        }

        // Require deposit permission
        if (!plugin.requireAction(player, "noblesteeds.storage.deposit")) return;

        // Null for border, filler and empty slots, and for every horse slot rendered while storage
        // was full.
        UUID horseUuid = holder.getHorse(slot);
        if (horseUuid == null) {
            return;
        }

        // Shift plus right-click compares the horse instead of storing it. This happens only after
        // the deposit permission check has passed.
        if (event.isShiftClick() && event.isRightClick()) {
            plugin.getCollectionBrowser().compare(player, horseUuid);
            return;
        }

        // The horse is looked up again because the menu may be stale. A missing record fails the
        // store and redraws the current page.
        ClaimedHorse storedCopy = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);

        if (storedCopy == null) {
            player.sendMessage(lang.getPrefixed(player, "storage.store-failed"));
            open(player, holder.getPage());
            return;
        }

        int limit = plugin.getStorageLimit(player);
        int storedCount = plugin.getHorseStorageManager().getStoredHorseCount(player.getUniqueId());

        // The limit is checked again at click time, because stored horses or the limit may have
        // changed since the page was drawn.
        if (storedCount >= limit) {
            player.sendMessage(lang.getPrefixed(player, "storage.full").replace("%max%", String.valueOf(limit)));
            open(player, holder.getPage());
            return;
        }

        // A second lookup by the same UUID, followed by a check that the clicker still owns the
        // horse before anything is stored.
        ClaimedHorse currentHorse = plugin.getHorseStorageManager().getClaimedHorse(storedCopy.getHorseUuid());
        if (currentHorse == null || !currentHorse.getOwnerUuid().equals(player.getUniqueId())) {
            player.sendMessage(lang.getPrefixed(player, "storage.store-failed"));
            open(player, holder.getPage());
            return;
        }

        // Listed horses are stored through the listing-aware call, keyed by UUID. Others are
        // stored by their horse index. Both calls return a future that completes with the stored
        // horse.
        var storeFuture = plugin.getMarketManager().isHorseListed(currentHorse.getHorseUuid())
                ? plugin.getHorseStorageManager().storeListedHorseFromGui(player.getUniqueId(), currentHorse.getHorseUuid())
                : plugin.getHorseStorageManager().storeHorseAsync(player.getUniqueId(), currentHorse.getHorseIndex());

        // whenComplete may run off the main thread, so runTask moves the message and inventory
        // work onto the server scheduler's main thread. A player who has gone offline is skipped.
        storeFuture.whenComplete((horse, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }

            // A null result is treated the same as an exception: a failure message, then the same
            // page is redrawn.
            if (throwable != null || horse == null) {
                player.sendMessage(lang.getPrefixed(player, "storage.store-failed"));
                open(player, holder.getPage());
                return;
            }

            // On success the player is sent to the storage menu, opened at this menu's page index.
            player.sendMessage(lang.getPrefixed(player, "storage.stored").replace("%horse%", horse.getDisplayName()));
            plugin.getHorseStorageMenu().open(player, holder.getPage());
        }));
    }

    /**
     * Edits the language list in place and returns it. Page values are shown 1-based, so page 0 of
     * maxPage 1 reads as 1 of 2. The active maximum comes from the claim limit.
     */
    private List<String> replaceHeaderPlaceholders(Player player, List<String> lore, int activeCount, int storedCount,
                                                   int limit, int page, int maxPage) {
        for (int i = 0; i < lore.size(); i++) {
            lore.set(i, lore.get(i)
                    .replace("%active_count%", String.valueOf(activeCount))
                    .replace("%max_active%", String.valueOf(plugin.getClaimLimit(player)))
                    .replace("%stored_count%", String.valueOf(storedCount))
                    .replace("%storage_limit%", String.valueOf(limit))
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1)));
        }
        return lore;
    }

    /**
     * The same lore logic serves both buttons. Previous is available when page > 0, and next when
     * page < maxPage. On page 0 of maxPage 1, previous shows unavailable and next shows available.
     */
    private List<String> replacePagePlaceholders(Player player, List<String> lore, int page, int maxPage) {
        LanguageManager lang = plugin.getLanguageManager();
        for (int i = 0; i < lore.size(); i++) {
            lore.set(i, lore.get(i)
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1))
                    .replace("%previous_status%", page > 0
                            ? lang.get(player, "gui-items.horse-storage-store.page.available")
                            : lang.get(player, "gui-items.horse-storage-store.page.unavailable"))
                    .replace("%next_status%", page < maxPage
                            ? lang.get(player, "gui-items.horse-storage-store.page.available")
                            : lang.get(player, "gui-items.horse-storage-store.page.unavailable")));
        }
        return lore;
    }

    /**
     * %slot% is the horse's index, not its inventory slot.
     */
    private String replaceMountNamePlaceholders(String name, ClaimedHorse horse) {
        return name
                .replace("%horse%", horse.getDisplayName())
                .replace("%slot%", String.valueOf(horse.getHorseIndex()));
    }

    /**
     * The lore is first run through MountLoreUtil.filterBreedingQuality. When the mount type does
     * not show breeding quality, breedingLine is empty text, so that placeholder becomes an empty
     * string. Null lines are skipped.
     */
    private List<String> replaceMountPlaceholders(Player player, List<String> lore, ClaimedHorse horse, boolean listed, boolean atLimit) {
        lore = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), lore);
        LanguageManager lang = plugin.getLanguageManager();
        String breedingLine = MountLoreUtil.showsBreedingQuality(plugin, horse.getMountType())
                ? StatBarUtil.buildLore(plugin.getLanguageManager().get(player, "release.breeding"), horse.getBreedingQuality(), "&d")
                : "";
        for (int i = 0; i < lore.size(); i++) {
            String line = lore.get(i);
            if (line == null) continue;
            lore.set(i, line
                    .replace("%horse%", horse.getDisplayName())
                    .replace("%slot%", String.valueOf(horse.getHorseIndex()))
                    .replace("%type%", horse.getMountType())
                    .replace("%rarity%", getRarityDisplayName(horse.getRarity()))
                    .replace("%overall_bar%", StatBarUtil.buildLore("&7Overall Score", horse.getOverallScore(), "&e"))
                    .replace("%breeding_quality_bar%", breedingLine)
                    .replace("%speed_bar%", StatBarUtil.buildLore("&bSpeed", horse.getSpeedRating(), "&b"))
                    .replace("%jump_bar%", StatBarUtil.buildLore("&aJump", horse.getJumpRating(), "&a"))
                    .replace("%health_bar%", StatBarUtil.buildLore("&cHealth", horse.getHealthRating(), "&c"))
                    .replace("%alive%", horse.isAlive() ? lang.get(player, "gui-items.status.yes") : lang.get(player, "gui-items.status.no"))
                    .replace("%listed%", listed ? lang.get(player, "gui-items.status.yes") : lang.get(player, "gui-items.status.no"))
                    .replace("%storage_full%", atLimit ? lang.get(player, "gui-items.status.yes") : lang.get(player, "gui-items.status.no")));
        }
        return lore;
    }

    /**
     * Returns the zero-based index of the last page. 0 horses or 28 horses give 0, and 29 horses
     * give 1.
     */
    private int getMaxPage(int horseCount) {
        if (horseCount <= 0) {
            return 0;
        }
        return (horseCount - 1) / CONTENT_SLOTS.length;
    }

    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // Covers the top row (0 to 8), the bottom row (45 to 53), and the first and last
            // columns, found with slot % 9.
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                        .name(" ")
                        .build());
            }
        }
    }

    /**
     * Uses the tier's configured display name, or the enum constant's name when none is set.
     */
    private String getRarityDisplayName(HorseRarity rarity) {
        var config = plugin.getConfig();
        var path = "rarity.tiers." + rarity.getConfigKey() + ".display-name";
        return config.getString(path, rarity.name());
    }

    /**
     * Marks an inventory as belonging to this menu. For one open inventory it carries the owner,
     * the clamped page and the slot-to-horse map that the click handler reads.
     */
    private static final class StoreHolder implements InventoryHolder {
        private final UUID ownerUuid;
        private int page;
        /**
         * Filled only for horse slots drawn while storage had room. Every other slot maps to
         * nothing.
         */
        private final Map<Integer, UUID> horsesBySlot = new HashMap<>();

        private StoreHolder(UUID ownerUuid, int page) {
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
