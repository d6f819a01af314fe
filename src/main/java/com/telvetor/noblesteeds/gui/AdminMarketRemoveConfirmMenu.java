/*
 * Shows a 27-slot confirm/cancel view for an admin removing one market listing, and carries that
 * removal out. open draws confirm at slot 11 and cancel at slot 15 over a filler background and
 * stores the listing id and return page in the holder. Confirm calls removeListing, which takes an
 * operation lock on the horse and loads the chunk at its last known location asynchronously. Back
 * on the main thread, finishRemoveListing checks the listing again, restores a stored horse to an
 * active slot and respawns it. Only then does it delete the listing and save storage and the
 * world. The lock is released after that main-thread step runs.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.HorseEntityUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MarketMountEntityUtil;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminMarketRemoveConfirmMenu implements Listener {

    private final NobleSteedsPlugin plugin;

    public AdminMarketRemoveConfirmMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * If the listing is already gone, the admin gets a message and returns to the market list at
     * the same page.
     */
    public void open(Player admin, UUID listingId, int returnPage) {
        MarketListing listing = plugin.getMarketManager().getListing(listingId);
        if (listing == null) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.listing-no-longer-exists"));
            plugin.getAdminMarketMenu().open(admin, returnPage);
            return;
        }

        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(admin, "gui.admin-market-remove-confirm-title").replace("%horse%", listing.getDisplayName());
        // The holder carries the listing id and return page to the click handler. The title is
        // built from the horse's display name.
        Inventory inventory = Bukkit.createInventory(new AdminMarketRemoveConfirmHolder(listingId, returnPage), 27, title);
        fill(inventory);

        inventory.setItem(11, new ItemBuilder(Material.LAVA_BUCKET)
                .name(language.get(admin, "gui-items.admin-market-remove-confirm.confirm.name"))
                .lore(replaceListingPlaceholders(language.getList(admin, "gui-items.admin-market-remove-confirm.confirm.lore"), listing))
                .build());
        inventory.setItem(15, new ItemBuilder(Material.BARRIER)
                .name(language.get(admin, "gui-items.admin-market-remove-confirm.cancel.name"))
                .lore(language.getList(admin, "gui-items.admin-market-remove-confirm.cancel.lore"))
                .build());

        admin.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, AdminMarketRemoveConfirmHolder.class)) {
            return;
        }

        // Cancelled before any other check, as in the market menu, so filler panes and buttons
        // cannot be taken.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player admin)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, AdminMarketRemoveConfirmHolder.class)) {
            return;
        }

        // Permission is checked again here because it may have been removed since the market menu
        // opened this view.
        if (!plugin.hasAdminToolsPermission(admin)) {
            admin.closeInventory();
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "general.no-permission"));
            return;
        }

        AdminMarketRemoveConfirmHolder holder = GuiClickUtil.getTopHolder(event, AdminMarketRemoveConfirmHolder.class);
        if (holder == null) {
            return;
        }

        int slot = event.getRawSlot();
        // Cancel only sends a message and goes back to the list; nothing is changed.
        if (slot == 15) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.listing-remove-cancelled"));
            plugin.getAdminMarketMenu().open(admin, holder.getReturnPage());
            return;
        }

        if (slot != 11) {
            return;
        }

        removeListing(admin, holder.getListingId(), holder.getReturnPage());
    }

    /**
     * If the listing or its horse record is missing, or another operation already holds this
     * horse, the admin gets the mount-moving message and nothing else happens.
     */
    private void removeListing(Player admin, UUID listingId, int returnPage) {
        MarketListing listing = plugin.getMarketManager().getListing(listingId);
        ClaimedHorse horse = listing == null ? null : plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
        if (horse != null && HorseEntityUtil.tryBeginOperation(horse.getHorseUuid())) {
            HorseEntityUtil.loadChunkAsync(plugin, HorseEntityUtil.getLastKnownLocation(horse))
                .whenComplete((loaded, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    try {
                        // A failed or false load, or permission lost during the wait, ends with a
                        // message only; the market menu is not reopened.
                        if (error != null || !Boolean.TRUE.equals(loaded) || !plugin.hasAdminToolsPermission(admin)) {
                            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "market.unlist-spawn-failed"));
                            return;
                        }

                        finishRemoveListing(admin, listingId, returnPage);
                    } finally {
                        // Runs on every path, including an exception thrown from
                        // finishRemoveListing, so the horse's operation lock is always released.
                        HorseEntityUtil.endOperation(horse.getHorseUuid());
                    }
                }));
            return;
        }

        admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "release.mount-moving"));
    }

    /**
     * Reads the listing again because it may have changed while the chunk was loading.
     */
    private void finishRemoveListing(Player admin, UUID listingId, int returnPage) {
        MarketListing listing = plugin.getMarketManager().getListing(listingId);
        if (listing == null) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.listing-no-longer-exists"));
            plugin.getAdminMarketMenu().open(admin, returnPage);
            return;
        }

        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
        // A listing whose horse record is gone is removed outright, with no respawn.
        if (horse == null) {
            plugin.getMarketManager().removeListing(listingId);
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.listing-no-longer-exists"));
            plugin.getAdminMarketMenu().open(admin, returnPage);
            return;
        }

        // A stored horse needs a free active slot under its owner's claim limit; -1 means none,
        // and the owner's name goes into the message.
        if (horse.isStored() && plugin.getHorseStorageManager().getFirstAvailableHorseIndex(horse.getOwnerUuid(), plugin.getClaimLimit(horse.getOwnerUuid())) == -1) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "market.admin-unlist-active-slot-required")
                    .replace("%player%", horse.getOwnerName()));
            plugin.getAdminMarketMenu().open(admin, returnPage);
            return;
        }

        ClaimedHorse activeHorse = horse;
        if (activeHorse.isStored()) {
            // Moves the horse from storage into an active slot; null means the restore failed and
            // nothing was changed.
            activeHorse = plugin.getHorseStorageManager().restoreHorse(activeHorse.getOwnerUuid(), activeHorse.getHorseUuid());
            if (activeHorse == null) {
                admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "market.unlist-spawn-failed"));
                plugin.getAdminMarketMenu().open(admin, returnPage);
                return;
            }
        }

        // If the respawn fails and the horse is active at that point, whether restored above or
        // already active, its record is put back into storage.
        ClaimedHorse respawnedHorse = MarketMountEntityUtil.respawnAtLocation(plugin, activeHorse, HorseEntityUtil.getLastKnownLocation(activeHorse));
        if (respawnedHorse == null) {
            if (activeHorse != null && !activeHorse.isStored()) {
                plugin.getHorseStorageManager().storeHorseRecord(activeHorse.getOwnerUuid(), activeHorse.getHorseIndex());
            }
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "market.unlist-spawn-failed"));
            plugin.getAdminMarketMenu().open(admin, returnPage);
            return;
        }

        // The listing is deleted only after a successful respawn. Then storage and the horse's
        // last world are saved.
        plugin.getMarketManager().removeListing(listingId);
        plugin.getHorseStorageManager().save();

        World savedWorld = Bukkit.getWorld(respawnedHorse.getLastWorldName());
        if (savedWorld != null) {
            savedWorld.save();
        }

        admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.listing-removed")
                .replace("%horse%", listing.getDisplayName())
                .replace("%seller%", listing.getSellerName()));
        plugin.getAdminMarketMenu().open(admin, returnPage);
    }

    /**
     * Overwrites the given list in place and returns it.
     */
    private List<String> replaceListingPlaceholders(List<String> lines, MarketListing listing) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%horse%", listing.getDisplayName())
                    .replace("%seller%", listing.getSellerName())
                    .replace("%price%", listing.formatPrice(plugin.getEconomyHook())));
        }
        return lines;
    }

    /**
     * Fills every slot; the confirm and cancel buttons are set over slots 11 and 15 afterwards.
     */
    private void fill(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }
    }

    /**
     * Carries the fixed listing id and return page from open to the click handler; neither changes
     * after construction.
     */
    private static final class AdminMarketRemoveConfirmHolder implements InventoryHolder {
        private final UUID listingId;
        private final int returnPage;

        private AdminMarketRemoveConfirmHolder(UUID listingId, int returnPage) {
            this.listingId = listingId;
            this.returnPage = returnPage;
        }

        private UUID getListingId() {
            return listingId;
        }

        private int getReturnPage() {
            return returnPage;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
