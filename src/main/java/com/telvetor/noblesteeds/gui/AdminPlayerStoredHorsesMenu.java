/*
 * Shows an admin one player's stored mounts in a paged 54-slot view and lets the admin restore,
 * edit or compare them. open draws a pane border, fills the 28 interior slots, passes the owner's
 * stored horses through the collection browser, clamps the requested page, and records in the
 * holder which slot shows which unlisted horse. onInventoryClick first offers the click to the
 * collection browser, then handles the back and paging buttons, then looks the clicked slot up in
 * the holder. A plain click restores the horse into a free active slot and respawns it at the
 * admin, and each failure sends a message.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.rarity.HorseRarity;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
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

public final class AdminPlayerStoredHorsesMenu implements Listener {

    /**
     * The 28 interior slots of a six-row chest, seven per row across rows two to five; the array's
     * length is the page size and sets where each page starts.
     */
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final NobleSteedsPlugin plugin;

    public AdminPlayerStoredHorsesMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens at the first page; any page number is clamped inside the four-argument open.
     */
    public void open(Player admin, UUID ownerUuid, String ownerName) {
        open(admin, ownerUuid, ownerName, 0);
    }

    public void open(Player admin, UUID ownerUuid, String ownerName, int page) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(admin, "gui.admin-player-stored-title")
                .replace("%player%", ownerName);
        AdminStoredHolder holder = new AdminStoredHolder(ownerUuid, ownerName, page);
        Inventory inventory = Bukkit.createInventory(holder, 54, title);
        // Border first, then panes in the content slots, so an empty or partly filled page shows
        // filler wherever no horse is drawn.
        fillBorder(inventory);
        for (int contentSlot : CONTENT_SLOTS) {
            inventory.setItem(contentSlot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                    .name(" ")
                    .build());
        }

        List<ClaimedHorse> storedHorses = plugin.getHorseStorageManager().getStoredHorsesForOwner(ownerUuid);
        // Every later count, page bound and slot mapping uses the list the collection browser
        // returns here, not the list read from storage.
        storedHorses = plugin.getCollectionBrowser().mounts(admin, "AdminPlayerStoredHorsesMenu", storedHorses);
        int maxPage = getMaxPage(storedHorses.size());
        // Clamps into 0..maxPage, so the paging buttons can pass page - 1 or page + 1 without
        // range checks; for example 29 horses give maxPage (29 - 1) / 28 = 1, and a request for
        // page 5 becomes page 1.
        int safePage = Math.max(0, Math.min(page, maxPage));
        // The holder was built with the requested page, so it is corrected here before the click
        // handler reads it back for paging.
        holder.setPage(safePage);

        inventory.setItem(4, new ItemBuilder(Material.CHEST)
                .name(language.get(admin, "gui-items.admin-player-stored-horses.summary.name")
                        .replace("%player%", ownerName))
                .lore(replaceSummaryPlaceholders(
                        language.getList(admin, "gui-items.admin-player-stored-horses.summary.lore"),
                        ownerName,
                        storedHorses.size(),
                        plugin.getHorseStorageManager().getClaimedHorseCount(ownerUuid),
                        plugin.getClaimLimit(ownerUuid)
                ))
                .build());

        if (storedHorses.isEmpty()) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(language.get(admin, "gui-items.admin-player-stored-horses.empty.name"))
                    .lore(language.getList(admin, "gui-items.admin-player-stored-horses.empty.lore"))
                    .build());
        } else {
            // On page 1 of 29 horses, start is 28 and end is min(56, 29) = 29, so only the 29th
            // horse is drawn, in slot 10.
            int start = safePage * CONTENT_SLOTS.length;
            int end = Math.min(start + CONTENT_SLOTS.length, storedHorses.size());
            for (int i = start; i < end; i++) {
                int guiSlot = CONTENT_SLOTS[i - start];
                ClaimedHorse horse = storedHorses.get(i);
                boolean listed = plugin.getMarketManager().isHorseListed(horse.getHorseUuid());
                // Listed horses are drawn but left out of the holder map, so a click on one finds
                // no UUID and does nothing, and the status loop below skips them.
                if (!listed) {
                    holder.setHorse(guiSlot, horse.getHorseUuid());
                }
                inventory.setItem(guiSlot, new ItemBuilder(MountVariantUtil.getSpawnEgg(horse.getMountType()))
                        .name(language.get(admin, "gui-items.admin-player-stored-horses.horse.name")
                                .replace("%prefix%", listed
                                        ? language.get(admin, "gui-items.admin-player-stored-horses.horse.listed-prefix")
                                        : language.get(admin, "gui-items.admin-player-stored-horses.horse.normal-prefix"))
                                .replace("%horse%", horse.getDisplayName()))
                        .lore(replaceHorsePlaceholders(admin, language.getList(admin, "gui-items.admin-player-stored-horses.horse.lore"), horse, listed))
                        .build());
            }
        }

        inventory.setItem(49, new ItemBuilder(Material.BARRIER)
                .name(language.get(admin, "gui-items.admin-player-stored-horses.back.name"))
                .lore(language.getList(admin, "gui-items.admin-player-stored-horses.back.lore"))
                .build());
        inventory.setItem(45, new ItemBuilder(Material.PAPER)
                .name(language.get(admin, "gui-items.admin-player-stored-horses.previous-page.name"))
                .lore(replacePagePlaceholders(admin, language.getList(admin, "gui-items.admin-player-stored-horses.previous-page.lore"), safePage, maxPage))
                .build());
        inventory.setItem(53, new ItemBuilder(Material.PAPER)
                .name(language.get(admin, "gui-items.admin-player-stored-horses.next-page.name"))
                .lore(replacePagePlaceholders(admin, language.getList(admin, "gui-items.admin-player-stored-horses.next-page.lore"), safePage, maxPage))
                .build());

        // The paging buttons become panes only when the owner's storage limit fits on one page and
        // the list has one page; with a limit above 28 they stay visible even when there is
        // nothing to page to.
        if (plugin.getStorageLimit(ownerUuid) <= 28 && maxPage <= 0) {
            inventory.setItem(45, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                    .name(" ")
                    .build());
            inventory.setItem(53, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                    .name(" ")
                    .build());
        }

        // Runs after all items are placed so each status is applied to a finished horse item; only
        // slots mapped in the holder, meaning unlisted horses on this page, get one.
        for (int contentSlot : CONTENT_SLOTS) {
            UUID uuid = holder.getHorse(contentSlot);
            if (uuid != null) {
                plugin.getCollectionBrowser().addStatus(admin, inventory, contentSlot, plugin.getHorseStorageManager().getClaimedHorse(uuid), true);
            }
        }
        // Decoration runs last, after the paging buttons are set or blanked, just before the view
        // is shown.
        plugin.getCollectionBrowser().decorate(admin, "AdminPlayerStoredHorsesMenu", inventory);
        admin.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, AdminStoredHolder.class)) {
            return;
        }

        // Cancelled before any other check, so no click that reaches this point can move items in
        // this view or in the admin's own inventory below it.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, AdminStoredHolder.class)) {
            return;
        }

        Player admin = (Player) event.getWhoClicked();
        // Permission is re-checked on each click, so losing it while the view is open closes the
        // view on the next click.
        if (!plugin.hasAdminToolsPermission(admin)) {
            admin.closeInventory();
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "general.no-permission"));
            return;
        }

        AdminStoredHolder holder = GuiClickUtil.getTopHolder(event, AdminStoredHolder.class);
        if (holder == null) {
            return;
        }

        int slot = event.getRawSlot();
        // The collection browser gets the click first; if it reports the click handled, the menu
        // stops here, and its refresh callback reopens this owner's view at page 0.
        if (plugin.getCollectionBrowser().click(admin, "AdminPlayerStoredHorsesMenu", slot, event.isRightClick(), () -> open(admin, holder.getOwnerUuid(), holder.getOwnerName(), 0))) {
            return;
        }
        if (slot == 49) {
            plugin.getAdminPlayerMountsMenu().open(admin, holder.getOwnerUuid(), holder.getOwnerName());
            return;
        }

        // No bounds check is needed because open clamps the page: previous on page 0, or a click
        // on a blanked button slot, just redraws the same page.
        if (slot == 45) {
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage() - 1);
            return;
        }

        if (slot == 53) {
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage() + 1);
            return;
        }

        UUID horseUuid = holder.getHorse(slot);
        if (horseUuid == null) {
            return;
        }

        // The record is fetched again because it may have changed or gone since the page was
        // drawn; if it is gone, the page is redrawn from current data.
        ClaimedHorse storedHorse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (storedHorse == null) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "storage.restore-failed"));
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
            return;
        }
        // The listing is re-checked because a horse listed after the page opened must not be
        // restored, edited or compared.
        if (plugin.getMarketManager().isHorseListed(storedHorse.getHorseUuid())) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "storage.listed-restore-blocked"));
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
            return;
        }
        // Shift with left click compares; this test comes before the right-click test, so shift
        // with right click still opens the editor.
        if (event.isShiftClick() && event.isLeftClick()) {
            plugin.getCollectionBrowser().compare(admin, horseUuid);
            return;
        }
        if (event.isRightClick()) {
            plugin.getAdminMountEditInputManager().startEdit(admin, holder.getOwnerUuid(), holder.getOwnerName(), storedHorse.getHorseUuid(), true);
            return;
        }

        // Any other click restores. The free-slot search uses the owner's claim limit, and a
        // result of -1 only sends a message, without reopening the page.
        int claimLimit = plugin.getClaimLimit(holder.getOwnerUuid());
        int activeSlot = plugin.getHorseStorageManager().getFirstAvailableHorseIndex(holder.getOwnerUuid(), claimLimit);
        if (activeSlot == -1) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "storage.admin-no-active-slot")
                    .replace("%player%", holder.getOwnerName())
                    .replace("%max%", String.valueOf(claimLimit)));
            return;
        }

        ClaimedHorse restoredHorse = plugin.getHorseStorageManager().restoreHorse(holder.getOwnerUuid(), horseUuid);
        if (restoredHorse == null) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "storage.restore-failed"));
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
            return;
        }

        ClaimedHorse respawnedHorse = MarketMountEntityUtil.respawnAtLocation(plugin, restoredHorse, admin.getLocation());
        if (respawnedHorse == null) {
            // If the restored horse cannot be spawned at the admin's location, its record is
            // passed back to storeHorseRecord by its horse index before the failure is reported.
            plugin.getHorseStorageManager().storeHorseRecord(holder.getOwnerUuid(), restoredHorse.getHorseIndex());
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "storage.restore-failed"));
            open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
            return;
        }

        admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "storage.restored")
                .replace("%horse%", respawnedHorse.getDisplayName())
                .replace("%slot%", String.valueOf(respawnedHorse.getHorseIndex())));
        // Reopened at the same page so the view is redrawn from the updated storage.
        open(admin, holder.getOwnerUuid(), holder.getOwnerName(), holder.getPage());
    }

    /**
     * Builds a new list rather than changing the given one; the caller passes the size of the
     * browsed list as the stored count.
     */
    private List<String> replaceSummaryPlaceholders(List<String> lines,
                                                    String ownerName,
                                                    int storedCount,
                                                    int activeCount,
                                                    int activeLimit) {
        List<String> replaced = new ArrayList<String>();
        for (String line : lines) {
            replaced.add(line
                    .replace("%player%", ownerName)
                    .replace("%stored_count%", String.valueOf(storedCount))
                    .replace("%active_count%", String.valueOf(activeCount))
                    .replace("%max_active%", String.valueOf(activeLimit)));
        }
        return replaced;
    }

    private List<String> replaceHorsePlaceholders(Player admin, List<String> lines, ClaimedHorse horse, boolean listed) {
        // Lines are filtered before substitution; when the mount type does not show breeding
        // quality the stat text stays empty, and any line still holding its placeholder is dropped
        // below instead of being left blank.
        lines = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), lines);
        LanguageManager language = plugin.getLanguageManager();
        List<String> replaced = new ArrayList<String>();
        String breedingQuality = MountLoreUtil.showsBreedingQuality(plugin, horse.getMountType())
                ? StatBarUtil.buildLore(language.get(admin, "gui-items.admin-player-stored-horses.stat-labels.breeding-quality"), horse.getBreedingQuality(), "&d")
                : "";

        for (String line : lines) {
            if (line.contains("%breeding_quality%") && breedingQuality.trim().isEmpty()) {
                continue;
            }

            // The action and status texts switch on the listed flag, matching the click handler,
            // where a listed horse gets no restore or edit.
            replaced.add(line
                    .replace("%type%", plugin.getLanguageManager().displayType(admin, horse.getMountType()))
                    .replace("%rarity%", getRarityDisplayName(horse.getRarity()))
                    .replace("%overall_score%", StatBarUtil.buildLore(language.get(admin, "gui-items.admin-player-stored-horses.stat-labels.overall-score"), horse.getOverallScore(), "&e"))
                    .replace("%breeding_quality%", breedingQuality)
                    .replace("%speed%", StatBarUtil.buildLore(language.get(admin, "gui-items.admin-player-stored-horses.stat-labels.speed"), horse.getSpeedRating(), "&b"))
                    .replace("%jump%", StatBarUtil.buildLore(language.get(admin, "gui-items.admin-player-stored-horses.stat-labels.jump"), horse.getJumpRating(), "&a"))
                    .replace("%health%", StatBarUtil.buildLore(language.get(admin, "gui-items.admin-player-stored-horses.stat-labels.health"), horse.getHealthRating(), "&c"))
                    .replace("%alive_status%", horse.isAlive()
                            ? language.get(admin, "gui-items.admin-player-stored-horses.status.alive-yes")
                            : language.get(admin, "gui-items.admin-player-stored-horses.status.alive-no"))
                    .replace("%market_status%", listed
                            ? language.get(admin, "gui-items.admin-player-stored-horses.status.market-listed")
                            : language.get(admin, "gui-items.admin-player-stored-horses.status.market-not-listed"))
                    .replace("%primary_action%", listed
                            ? language.get(admin, "gui-items.admin-player-stored-horses.actions.listed-primary")
                            : language.get(admin, "gui-items.admin-player-stored-horses.actions.restore"))
                    .replace("%secondary_action%", listed
                            ? language.get(admin, "gui-items.admin-player-stored-horses.actions.listed-secondary")
                            : language.get(admin, "gui-items.admin-player-stored-horses.actions.edit")));
        }
        return replaced;
    }

    /**
     * Pages are counted from 0 but shown from 1: page 0 of maxPage 1 shows 1 of 2, with previous
     * marked unavailable and next marked available.
     */
    private List<String> replacePagePlaceholders(Player admin, List<String> lines, int page, int maxPage) {
        LanguageManager language = plugin.getLanguageManager();
        List<String> replaced = new ArrayList<String>();
        for (String line : lines) {
            replaced.add(line
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1))
                    .replace("%previous_status%", page > 0
                            ? language.get(admin, "gui-items.admin-player-stored-horses.page.available")
                            : language.get(admin, "gui-items.admin-player-stored-horses.page.no-previous"))
                    .replace("%next_status%", page < maxPage
                            ? language.get(admin, "gui-items.admin-player-stored-horses.page.available")
                            : language.get(admin, "gui-items.admin-player-stored-horses.page.no-next")));
        }
        return replaced;
    }

    /**
     * An empty list still has one page, page 0, so the empty-state barrier appears on a valid
     * page; 28 horses give page 0 only, 29 give pages 0 and 1.
     */
    private int getMaxPage(int size) {
        if (size <= 0) {
            return 0;
        }
        return (size - 1) / CONTENT_SLOTS.length;
    }

    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // Selects the top and bottom rows and the first and last columns; for example slot 17
            // gives 17 % 9 = 8 and is border, while slot 10 is not.
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                        .name(" ")
                        .build());
            }
        }
    }

    private String getRarityDisplayName(HorseRarity rarity) {
        FileConfiguration config = plugin.getConfig();
        String path = "rarity.tiers." + rarity.getConfigKey() + ".display-name";
        // Falls back to the enum constant's name when the config has no display name for that
        // tier.
        return config.getString(path, rarity.name());
    }

    /**
     * Holds the state shared by open and the click handler: the owner, the clamped page, and which
     * content slot shows which unlisted horse. Each open builds a fresh holder, so the map never
     * keeps horses from another page.
     */
    private static final class AdminStoredHolder implements InventoryHolder {

        private final UUID ownerUuid;
        private final String ownerName;
        private int page;
        private final Map<Integer, UUID> horsesBySlot = new HashMap<Integer, UUID>();

        private AdminStoredHolder(UUID ownerUuid, String ownerName, int page) {
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
            this.page = page;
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
