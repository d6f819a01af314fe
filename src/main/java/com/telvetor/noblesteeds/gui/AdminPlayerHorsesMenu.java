/*
 * Builds and handles a 54-slot chest menu in which an admin pages through one player's claimed
 * mounts and acts on them. open works out the page range, fills border and content panes, places a
 * summary item, one spawn-egg item per horse on the page and the navigation buttons. It also
 * records in a per-inventory holder which horse UUID sits in which slot. onInventoryClick reads
 * that holder back to learn the owner, page and clicked horse. It then reopens the menu, switches
 * to another admin menu or input flow, or stores the horse asynchronously. Most outcomes end by
 * calling open again, which rebuilds the whole view from current storage instead of patching
 * single items.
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

/**
 * Serves both as the menu builder and as the click listener. The click handler returns early
 * unless GuiClickUtil matches the event to an AdminPlayerHorsesHolder inventory, so clicks in
 * other menus are left alone.
 */
public final class AdminPlayerHorsesMenu implements Listener {

    /**
     * The 28 interior slots of a 6-row chest: rows 1 to 4, columns 1 to 7. These are exactly the
     * slots fillBorder leaves empty. The array length is the page size used in every paging
     * calculation.
     */
    private static final int[] HORSE_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    /**
     * The back button sits in the bottom border row, between the page buttons at 45 and 53. It
     * does not collide with the add button at 50 or with HORSE_SLOTS.
     */
    private static final int SLOT_BACK = 48;
    private static final int SLOT_PREVIOUS = 45;
    private static final int SLOT_NEXT = 53;
    private static final int SLOT_ADD_MOUNTED = 50;

    /**
     * Shared access point for storage, market, language, limits and the other admin menus. Every
     * lookup in this class goes through it.
     */
    private final NobleSteedsPlugin plugin;

    public AdminPlayerHorsesMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player admin, UUID ownerUuid, String ownerName) {
        open(admin, ownerUuid, ownerName, 0);
    }

    /**
     * page may be out of range, for example -1 from the previous button on the first page. It is
     * clamped to 0..maxPage before use, so callers can pass holder.getPage() plus or minus one
     * without checking.
     */
    public void open(Player admin, UUID ownerUuid, String ownerName, int page) {
        LanguageManager language = plugin.getLanguageManager();

        String title = language.get(admin, "gui.admin-player-horses-title")
                .replace("%player%", ownerName);

        int activeLimit = plugin.getClaimLimit(ownerUuid);
        // The page count covers whichever is larger: the claim limit or the highest stored horse
        // index. With a limit of 10 and a highest index of 40, visibleLimit is 40 and maxPage is
        // ceil(40/28)-1 = 1, so horses above a lowered limit still get a page.
        int visibleLimit = Math.max(activeLimit, plugin.getHorseStorageManager().getHighestHorseIndex(ownerUuid));
        int maxPage = getMaxPage(visibleLimit);
        int safePage = Math.max(0, Math.min(page, maxPage));

        // A new holder is made on each open. The slot-to-horse map therefore never carries entries
        // over from an earlier page or an earlier render.
        AdminPlayerHorsesHolder holder = new AdminPlayerHorsesHolder(ownerUuid, ownerName, safePage, maxPage);

        Inventory inventory = Bukkit.createInventory(
                holder,
                54,
                title
        );

        fillBorder(inventory);

        // Every content slot first gets a filler pane. Slots left without a horse on this page
        // still show a pane, and they have no holder entry, so clicks on them do nothing.
        for (int contentSlot : HORSE_SLOTS) {
            inventory.setItem(
                    contentSlot,
                    new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                            .name(" ")
                            .build()
            );
        }

        ClaimedHorse favoriteHorse = plugin.getHorseStorageManager().getFavoriteHorse(ownerUuid);

        inventory.setItem(
                4,
                new ItemBuilder(Material.NETHER_STAR)
                        .name(language.get(admin, "gui-items.admin-player-horses.summary.name")
                                .replace("%player%", ownerName))
                        .lore(replaceSummaryPlaceholders(
                                admin,
                                language.getList(admin, "gui-items.admin-player-horses.summary.lore"),
                                ownerName,
                                favoriteHorse,
                                ownerUuid,
                                activeLimit
                        ))
                        .build()
        );

        // The horse list goes through the collection browser under the key AdminPlayerHorsesMenu.
        // The same key is used for decorate and click below, so whatever ordering or filtering it
        // applies is what the slots show.
        List<ClaimedHorse> browsed = plugin.getCollectionBrowser().mounts(
                admin,
                "AdminPlayerHorsesMenu",
                plugin.getHorseStorageManager().getHorsesForOwner(ownerUuid)
        );
        // firstIndex and lastIndex are 1-based positions in the browsed list. On page 1 with 40
        // horses: firstIndex = 1*28+1 = 29 and lastIndex = min(40, 56) = 40. Entries 29..40 (list
        // indexes 28..39) fill HORSE_SLOTS[0..11].
        int firstIndex = safePage * HORSE_SLOTS.length + 1;
        int lastIndex = Math.min(browsed.size(), firstIndex + HORSE_SLOTS.length - 1);

        for (int index = firstIndex; index <= lastIndex; index++) {
            int guiSlot = HORSE_SLOTS[index - firstIndex];
            ClaimedHorse horse = browsed.get(index - 1);
            // A null entry in the browsed list is skipped. Its slot keeps the filler pane and gets
            // no holder mapping.
            if (horse == null) {
                continue;
            }
            // The mapping is recorded before the item is built. The click handler and the
            // addStatus loop below both rely on this map to find the horse behind a slot.
            holder.setHorse(guiSlot, horse.getHorseUuid());

            MarketListing listing = plugin.getMarketManager().getListingForHorse(horse.getHorseUuid());
            // The listing state is read once per horse and passed into the lore builder. It
            // decides which action texts appear and whether the edit line is dropped.
            boolean listed = listing != null;

            inventory.setItem(
                    guiSlot,
                    new ItemBuilder(MountVariantUtil.getSpawnEgg(horse.getMountType()))
                            .name(language.get(admin, "gui-items.admin-player-horses.horse.name")
                                    .replace(
                                            "%favorite_prefix%",
                                            horse.isFavorite()
                                                    ? language.get(admin, "gui-items.admin-player-horses.horse.favorite-prefix")
                                                    : language.get(admin, "gui-items.admin-player-horses.horse.normal-prefix")
                                    )
                                    .replace("%horse%", horse.getDisplayName()))
                            .lore(replaceHorsePlaceholders(
                                    admin,
                                    language.getList(admin, "gui-items.admin-player-horses.horse.lore"),
                                    horse,
                                    listed
                            ))
                            .build()
            );
        }

        // Both page buttons are always placed first, and on a single-page menu they are
        // overwritten with panes below. Their lore shows the 1-based page number and whether a
        // neighboring page exists.
        inventory.setItem(
                SLOT_PREVIOUS,
                new ItemBuilder(Material.PAPER)
                        .name(language.get(admin, "gui-items.admin-player-stored-horses.previous-page.name"))
                        .lore(replacePagePlaceholders(
                                admin,
                                language.getList(admin, "gui-items.admin-player-stored-horses.previous-page.lore"),
                                safePage,
                                maxPage
                        ))
                        .build()
        );

        inventory.setItem(
                SLOT_BACK,
                new ItemBuilder(Material.BARRIER)
                        .name(language.get(admin, "gui-items.admin-player-horses.back.name"))
                        .lore(language.getList(admin, "gui-items.admin-player-horses.back.lore"))
                        .build()
        );

        inventory.setItem(
                SLOT_ADD_MOUNTED,
                new ItemBuilder(Material.EMERALD)
                        .name(language.get(admin, "gui-items.admin-player-horses.add-mounted.name"))
                        .lore(language.getList(admin, "gui-items.admin-player-horses.add-mounted.lore"))
                        .build()
        );

        inventory.setItem(
                SLOT_NEXT,
                new ItemBuilder(Material.PAPER)
                        .name(language.get(admin, "gui-items.admin-player-stored-horses.next-page.name"))
                        .lore(replacePagePlaceholders(
                                admin,
                                language.getList(admin, "gui-items.admin-player-stored-horses.next-page.lore"),
                                safePage,
                                maxPage
                        ))
                        .build()
        );

        // maxPage 0 means one page, so both page buttons become plain panes. Their slots still
        // respond to clicks, but the clamp in open keeps the page at 0.
        if (maxPage <= 0) {
            inventory.setItem(
                    SLOT_PREVIOUS,
                    new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                            .name(" ")
                            .build()
            );
            inventory.setItem(
                    SLOT_NEXT,
                    new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                            .name(" ")
                            .build()
            );
        }

        // Runs after all base items are placed. The addStatus loop then walks the holder map and
        // re-reads each horse from storage by UUID, passing that current record rather than the
        // browsed entry.
        plugin.getCollectionBrowser().decorate(admin, "AdminPlayerHorsesMenu", inventory);
        for (int contentSlot : HORSE_SLOTS) {
            UUID uuid = holder.getHorse(contentSlot);
            if (uuid != null) {
                plugin.getCollectionBrowser().addStatus(
                        admin,
                        inventory,
                        contentSlot,
                        plugin.getHorseStorageManager().getClaimedHorse(uuid),
                        true
                );
            }
        }

        // The inventory is only shown to the admin after every slot, including the browser
        // decoration, has been set.
        admin.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, AdminPlayerHorsesHolder.class)) {
            return;
        }

        // The click is cancelled before any other check. Items cannot be moved out of this menu
        // even when the clicker is not a player or clicks their own inventory.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, AdminPlayerHorsesHolder.class)) {
            return;
        }

        Player admin = (Player) event.getWhoClicked();

        // The admin permission is checked again on every click, not only when the menu was opened.
        // Without it the menu closes and the action is refused.
        if (!plugin.hasAdminToolsPermission(admin)) {
            admin.closeInventory();
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "general.no-permission"));
            return;
        }

        AdminPlayerHorsesHolder holder = GuiClickUtil.getTopHolder(event, AdminPlayerHorsesHolder.class);
        if (holder == null) {
            return;
        }

        // The raw slot is used, so indexes 0..53 refer to the top chest. This matches the slot
        // numbers the holder map and button constants were built with.
        int slot = event.getRawSlot();

        // The collection browser gets the first chance at a click. If it handles the slot, the
        // menu reopens at page 0 through the given callback, and no menu action below runs.
        if (plugin.getCollectionBrowser().click(
                admin,
                "AdminPlayerHorsesMenu",
                slot,
                event.isRightClick(),
                () -> open(admin, holder.getOwnerUuid(), holder.getOwnerName(), 0)
        )) {
            return;
        }

        // Previous and next pass page plus or minus one without bounds checks. open clamps the
        // value, so a click past either end just redraws the current edge page.
        if (slot == SLOT_PREVIOUS) {
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage() - 1);
            return;
        }

        if (slot == SLOT_BACK) {
            plugin.getAdminPlayerMountsMenu().open(
                    admin,
                    holder.getOwnerUuid(),
                    holder.getOwnerName()
            );
            return;
        }

        if (slot == SLOT_ADD_MOUNTED) {
            plugin.getAdminMountClaimInputManager().startClaim(
                    admin,
                    holder.getOwnerUuid(),
                    holder.getOwnerName()
            );
            return;
        }

        if (slot == SLOT_NEXT) {
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage() + 1);
            return;
        }

        // Only slots recorded during this render map to a horse. Border panes, filler panes and
        // unmapped buttons end here.
        UUID horseUuid = holder.getHorse(slot);
        if (horseUuid == null) {
            return;
        }

        // A shift-left click compares by UUID and returns before the horse is fetched again. It
        // does not depend on the horse still being claimed.
        if (event.isShiftClick() && event.isLeftClick()) {
            plugin.getCollectionBrowser().compare(admin, horseUuid);
            return;
        }

        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);

        // The horse may have been unclaimed since the menu was drawn. The admin is told, and the
        // page is redrawn from storage so the stale item disappears.
        if (horse == null) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.horse-no-longer-claimed"));
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
            return;
        }

        // A shift-right click opens the edit input flow for the horse, unless it is on the market.
        // Listed horses get a message and a redraw instead. No reopen follows a successful start,
        // because the input flow takes over.
        if (event.isShiftClick() && event.isRightClick()) {
            if (plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
                admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "market.listed-management-blocked")
                        .replace("%horse%", horse.getDisplayName()));
                open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
                return;
            }
            plugin.getAdminMountEditInputManager().startEdit(
                    admin,
                    holder.getOwnerUuid(),
                    holder.getOwnerName(),
                    horse.getHorseUuid(),
                    false
            );
            return;
        }

        // This check must come after the shift-right branch above, since a shift-right click is
        // also a right click. Any remaining left click falls through to the unclaim confirmation.
        if (event.isRightClick()) {
            handleStoreForPlayer(admin, holder, horse);
            return;
        }

        plugin.getAdminHorseUnclaimConfirmMenu().open(
                admin,
                holder.getOwnerUuid(),
                holder.getOwnerName(),
                horseUuid
        );
    }

    /**
     * Stores a claimed horse for its owner. The horse must pass, in order, three checks: it is not
     * on the market, the storage count is below the limit, and the horse still belongs to the
     * menu's owner. Each failed check sends a message and redraws the current page.
     */
    private void handleStoreForPlayer(Player admin, AdminPlayerHorsesHolder holder, ClaimedHorse horse) {
        if (plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "market.listed-management-blocked")
                    .replace("%horse%", horse.getDisplayName()));
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
            return;
        }
        // The limit is read for the horse's recorded owner, while the count is read for the menu's
        // owner. With a limit of 5 and 5 stored horses, storage is reported full.
        int storageLimit = plugin.getStorageLimit(horse.getOwnerUuid());
        int storedCount = plugin.getHorseStorageManager().getStoredHorseCount(holder.getOwnerUuid());

        if (storedCount >= storageLimit) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "storage.full")
                    .replace("%max%", String.valueOf(storageLimit)));
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
            return;
        }

        // The horse is read again right before storing. Storing is keyed by the menu owner's UUID
        // and this record's horse index, so it must still exist and still belong to that owner.
        ClaimedHorse latestHorse = plugin.getHorseStorageManager().getClaimedHorse(horse.getHorseUuid());
        if (latestHorse == null || !latestHorse.getOwnerUuid().equals(holder.getOwnerUuid())) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "storage.store-failed"));
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
            return;
        }

        // The future completes off the main thread. Its result is handed back to the server thread
        // with runTask before messages are sent or the inventory is reopened.
        plugin.getHorseStorageManager()
                .storeHorseAsync(holder.getOwnerUuid(), latestHorse.getHorseIndex())
                .whenComplete((storedHorse, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // The admin may have logged off while the store was running. In that case no
                    // message is sent and no menu is opened.
                    if (!admin.isOnline()) {
                        return;
                    }

                    // Success needs both no exception and a non-null stored horse. Any other
                    // outcome is reported as a failed store, and both paths redraw the page.
                    if (throwable == null && storedHorse != null) {
                        admin.sendMessage(plugin.getLanguageManager()
                                .getPrefixed(admin, "storage.stored")
                                .replace("%horse%", storedHorse.getDisplayName()));
                        open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
                        return;
                    }

                    admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "storage.store-failed"));
                    open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
                }));
    }

    /**
     * Returns the last 0-based page index for a slot count. For example, 28 gives ceil(28/28)-1 =
     * 0, 29 gives 1, and 0 or less gives 0.
     */
    private int getMaxPage(int visibleLimit) {
        if (visibleLimit <= 0) {
            return 0;
        }

        return Math.max(0, (int) Math.ceil((double) visibleLimit / HORSE_SLOTS.length) - 1);
    }

    /**
     * Writes the summary values back into the given list line by line and returns that same list.
     * The available count is clamped at zero, so a limit of 3 with 5 claimed horses shows 0.
     */
    private List<String> replaceSummaryPlaceholders(
            Player admin,
            List<String> lines,
            String ownerName,
            ClaimedHorse favoriteHorse,
            UUID ownerUuid,
            int activeLimit
    ) {
        LanguageManager language = plugin.getLanguageManager();
        // With no favorite horse, the localized none text is used. Otherwise the name is prefixed
        // with a white color code.
        String favoriteName = favoriteHorse == null
                ? language.get(admin, "gui-items.status.none")
                : "&f" + favoriteHorse.getDisplayName();
        int activeCount = plugin.getHorseStorageManager().getClaimedHorseCount(ownerUuid);
        int availableActive = Math.max(0, activeLimit - activeCount);

        for (int index = 0; index < lines.size(); index++) {
            lines.set(
                    index,
                    lines.get(index)
                            .replace("%player%", ownerName)
                            .replace("%active_count%", String.valueOf(activeCount))
                            .replace("%max_active%", String.valueOf(activeLimit))
                            .replace("%available_active%", String.valueOf(availableActive))
                            .replace("%stored_count%", String.valueOf(plugin.getHorseStorageManager().getStoredHorseCount(ownerUuid)))
                            .replace("%favorite%", favoriteName)
            );
        }

        return lines;
    }

    /**
     * Page numbers are shown 1-based. On page 0 of maxPage 1 the lore reads page 1 of 2: previous
     * is marked unavailable and next is marked available.
     */
    private List<String> replacePagePlaceholders(Player admin, List<String> lines, int page, int maxPage) {
        LanguageManager language = plugin.getLanguageManager();
        for (int index = 0; index < lines.size(); index++) {
            lines.set(
                    index,
                    lines.get(index)
                            .replace("%page%", String.valueOf(page + 1))
                            .replace("%max_page%", String.valueOf(maxPage + 1))
                            .replace("%previous_status%", page > 0
                                    ? language.get(admin, "gui-items.admin-player-stored-horses.page.available")
                                    : language.get(admin, "gui-items.admin-player-stored-horses.page.no-previous"))
                            .replace("%next_status%", page < maxPage
                                    ? language.get(admin, "gui-items.admin-player-stored-horses.page.available")
                                    : language.get(admin, "gui-items.admin-player-stored-horses.page.no-next"))
            );
        }

        return lines;
    }

    /**
     * Replaces %slot% with the given number in each line of the given list, in place, and returns
     * the same list.
     */
    private List<String> replaceSlotPlaceholders(List<String> lines, int slot) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index).replace("%slot%", String.valueOf(slot)));
        }

        return lines;
    }

    /**
     * Builds a new list rather than changing the input. Lines are first filtered by MountLoreUtil
     * for the mount type, then each placeholder is filled in with stat bars, status texts and
     * action texts.
     */
    private List<String> replaceHorsePlaceholders(Player admin, List<String> lines, ClaimedHorse horse, boolean listed) {
        lines = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), lines);
        LanguageManager language = plugin.getLanguageManager();
        List<String> replaced = new ArrayList<>();
        // The breeding-quality bar is built only when the mount type shows it. Otherwise it is an
        // empty string, and lines holding that placeholder are dropped below instead of showing a
        // blank.
        String breedingQuality = MountLoreUtil.showsBreedingQuality(plugin, horse.getMountType())
                ? StatBarUtil.buildLore(
                language.get(admin, "gui-items.admin-player-horses.stat-labels.breeding-quality"),
                horse.getBreedingQuality(),
                "&d"
        )
                : "";

        for (String line : lines) {
            // Two kinds of line are left out entirely. A breeding-quality line is dropped when
            // there is nothing to show, and an edit-action line is dropped for a listed horse,
            // since editing is refused while it is on the market.
            if ((line.contains("%breeding_quality%") && breedingQuality.trim().isEmpty())
                    || (line.contains("%edit_action%") && listed)) {
                continue;
            }

            // %slot% is filled with the horse's stored index, not its position in this menu.
            replaced.add(line
                            .replace("%slot%", String.valueOf(horse.getHorseIndex()))
                            .replace("%type%", plugin.getLanguageManager().displayType(admin, horse.getMountType()))
                            .replace("%rarity%", getRarityDisplayName(horse.getRarity()))
                            .replace("%overall_score%", StatBarUtil.buildLore(
                                    language.get(admin, "gui-items.admin-player-horses.stat-labels.overall-score"),
                                    horse.getOverallScore(),
                                    "&e"
                            ))
                            .replace("%breeding_quality%", breedingQuality)
                            .replace("%speed%", StatBarUtil.buildLore(
                                    language.get(admin, "gui-items.admin-player-horses.stat-labels.speed"),
                                    horse.getSpeedRating(),
                                    "&b"
                            ))
                            .replace("%jump%", StatBarUtil.buildLore(
                                    language.get(admin, "gui-items.admin-player-horses.stat-labels.jump"),
                                    horse.getJumpRating(),
                                    "&a"
                            ))
                            .replace("%health%", StatBarUtil.buildLore(
                                    language.get(admin, "gui-items.admin-player-horses.stat-labels.health"),
                                    horse.getHealthRating(),
                                    "&c"
                            ))
                            .replace(
                                    "%alive_status%",
                                    horse.isAlive()
                                            ? language.get(admin, "gui-items.admin-player-horses.status.alive-yes")
                                            : language.get(admin, "gui-items.admin-player-horses.status.alive-no")
                            )
                            .replace(
                                    "%shared_status%",
                                    horse.isShared()
                                            ? language.get(admin, "gui-items.admin-player-horses.status.shared-on")
                                            : language.get(admin, "gui-items.admin-player-horses.status.shared-off")
                            )
                            .replace(
                                    "%stable_status%",
                                    horse.hasStable()
                                            ? language.get(admin, "gui-items.admin-player-horses.status.stable-yes")
                                            : language.get(admin, "gui-items.admin-player-horses.status.stable-no")
                            )
                            .replace(
                                    "%market_status%",
                                    listed
                                            ? language.get(admin, "gui-items.admin-player-horses.status.market-listed")
                                            : language.get(admin, "gui-items.admin-player-horses.status.market-not-listed")
                            )
                            .replace(
                                    "%primary_action%",
                                    listed
                                            ? language.get(admin, "gui-items.admin-player-horses.actions.listed-primary")
                                            : language.get(admin, "gui-items.admin-player-horses.actions.unclaim")
                            )
                            .replace(
                                    "%secondary_action%",
                                    listed
                                            ? language.get(admin, "gui-items.admin-player-horses.actions.listed-secondary")
                                            : language.get(admin, "gui-items.admin-player-horses.actions.store")
                            )
                            .replace(
                                    "%edit_action%",
                                    language.get(admin, "gui-items.admin-player-horses.actions.edit")
                            )
            );
        }

        return replaced;
    }

    /**
     * Puts a pane on the top and bottom rows and on the left and right columns. For example, slot
     * 18 gets a pane since 18 % 9 == 0, while slot 19 is left for content. The buttons set later
     * replace some bottom-row panes.
     */
    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            boolean border = slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8;

            if (border) {
                inventory.setItem(
                        slot,
                        new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                                .name(" ")
                                .build()
                );
            }
        }
    }

    /**
     * Looks up the configured display name for the rarity's config key. If the path is not set, it
     * falls back to the enum constant name.
     */
    private String getRarityDisplayName(HorseRarity rarity) {
        FileConfiguration config = plugin.getConfig();
        String path = "rarity.tiers." + rarity.getConfigKey() + ".display-name";
        return config.getString(path, rarity.name());
    }

    /**
     * Carries the owner, clamped page and slot-to-horse map of one rendered menu. The click
     * handler recovers it from the top inventory to know what was clicked without keeping any
     * state in the listener.
     */
    private static final class AdminPlayerHorsesHolder implements InventoryHolder {

        private final UUID ownerUuid;
        private final String ownerName;
        private final int page;
        private final int maxPage;
        /**
         * Holds only the slots that showed a horse in this render. A missing key means the slot
         * has no horse action.
         */
        private final Map<Integer, UUID> horsesBySlot = new HashMap<>();

        private AdminPlayerHorsesHolder(UUID ownerUuid, String ownerName, int page, int maxPage) {
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
            this.page = page;
            this.maxPage = maxPage;
        }

        private UUID getOwnerUuid() {
            return ownerUuid;
        }

        private String getOwnerName() {
            return ownerName;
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
