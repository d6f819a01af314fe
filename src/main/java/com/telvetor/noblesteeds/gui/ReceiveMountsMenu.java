/*
 * Builds a five-row chest menu listing the mount gift offers waiting for a player, and handles
 * clicks in it. open first covers every slot with grey panes. It then lays the player's offers
 * from PendingMountGiveManager over OFFER_SLOTS and records in a ReceiveMountsHolder which offer
 * id sits in which slot. onInventoryClick reads that map back to accept the clicked offer, then
 * reopens the menu so the list reflects the change. The holder object is the only state passed
 * from building the menu to handling its clicks.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.PendingMountGiveManager;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MountVariantUtil;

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

public final class ReceiveMountsMenu implements Listener {

    /**
     * These are seven columns in each of rows two to four of the 45-slot menu, leaving the outer
     * ring as filler; slot 10 is row index 1, column 1. At most 21 offers fit.
     */
    private static final int[] OFFER_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    private final NobleSteedsPlugin plugin;

    public ReceiveMountsMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        LanguageManager language = plugin.getLanguageManager();
        Inventory inventory = Bukkit.createInventory(
                new ReceiveMountsHolder(),
                45,
                language.get(player, "gui.receive-mounts-title")
        );

        fill(inventory);

        // The holder passed to createInventory is read back, so offer selections are recorded on
        // the same object the click handler later finds.
        ReceiveMountsHolder holder = (ReceiveMountsHolder) inventory.getHolder();
        int slotIndex = 0;

        List<PendingMountGiveManager.PendingMountGive> localOffers = plugin.getPendingMountGiveManager().getOffers(player.getUniqueId());
        for (PendingMountGiveManager.PendingMountGive offer : localOffers) {
            // Offers past the 21st slot are not shown: with 25 pending offers, only the first 21
            // in list order appear.
            if (slotIndex >= OFFER_SLOTS.length) {
                break;
            }

            int slot = OFFER_SLOTS[slotIndex++];
            holder.setOffer(slot, ReceiveOfferSelection.local(offer.getOfferId()));

            // The stored horse may no longer exist, and a null mount type is then passed to
            // getSpawnEgg for the icon.
            ClaimedHorse offeredHorse = plugin.getHorseStorageManager().getClaimedHorse(offer.getHorseUuid());
            inventory.setItem(slot, new ItemBuilder(MountVariantUtil.getSpawnEgg(offeredHorse == null ? null : offeredHorse.getMountType()))
                    .name(language.get(player, "gui-items.receive-mounts.offer.name")
                            .replace("%horse%", offer.getHorseName()))
                    .lore(replaceOfferPlaceholders(
                            language.getList(player, "gui-items.receive-mounts.offer.lore"),
                            offer.getHorseName(),
                            offer.getGiverName(),
                            language.get(player, "gui-items.receive-mounts.source.local")
                    ))
                    .build());
        }

        // slotIndex is still zero only when no offer was placed, so the centre slot 22 shows the
        // empty-state barrier instead.
        if (slotIndex == 0) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(language.get(player, "gui-items.receive-mounts.no-offers.name"))
                    .lore(language.getList(player, "gui-items.receive-mounts.no-offers.lore"))
                    .build());
        }

        // Slot 40 is the middle of the bottom row, and the click handler treats it as the close
        // button.
        inventory.setItem(40, new ItemBuilder(Material.BARRIER)
                .name(language.get(player, "gui-items.receive-mounts.close.name"))
                .lore(language.getList(player, "gui-items.receive-mounts.close.lore"))
                .build());

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, ReceiveMountsHolder.class)) {
            return;
        }
        // The click is cancelled before any other check, so it stays cancelled even when a later
        // check returns early.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (!GuiClickUtil.isTopInventoryClick(event, ReceiveMountsHolder.class)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        // The receive permission is checked on every click, so a player who loses it while the
        // menu is open has the menu closed on their next click.
        if (!player.hasPermission("noblesteeds.receive")) {
            player.closeInventory();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return;
        }

        int slot = event.getRawSlot();
        if (slot == 40) {
            player.closeInventory();
            return;
        }

        ReceiveMountsHolder holder = GuiClickUtil.getTopHolder(event, ReceiveMountsHolder.class);
        if (holder == null) {
            return;
        }
        // Only slots filled with an offer in open have an entry; filler, barrier and close slots
        // return null and are ignored.
        ReceiveOfferSelection selection = holder.getOffer(slot);
        if (selection == null) {
            return;
        }

        if (selection.getSource() == ReceiveOfferSource.LOCAL) {
            plugin.getPendingMountGiveManager().acceptOffer(player, selection.getOfferId());
            // Reopening rebuilds the menu from the manager, so it shows the offers the manager
            // returns after the accept call.
            open(player);
            return;
        }

        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "horse.receive-no-pending"));
        open(player);
    }

    /**
     * Rewrites each line of the given list in place and returns that same list, so the list handed
     * in must be modifiable.
     */
    private List<String> replaceOfferPlaceholders(List<String> lines, String horseName, String giverName, String source) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%horse%", horseName)
                    .replace("%giver%", giverName)
                    .replace("%source%", source));
        }
        return lines;
    }

    private void fill(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }
    }

    private static final class ReceiveMountsHolder implements InventoryHolder {

        /**
         * Keyed by raw slot number of the top inventory; a new holder is created on every open, so
         * entries never outlive one menu view.
         */
        private final Map<Integer, ReceiveOfferSelection> offersBySlot = new HashMap<>();

        private void setOffer(int slot, ReceiveOfferSelection selection) {
            offersBySlot.put(slot, selection);
        }

        private ReceiveOfferSelection getOffer(int slot) {
            return offersBySlot.get(slot);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }

    private static final class ReceiveOfferSelection {

        private final ReceiveOfferSource source;
        private final UUID offerId;
        private final String giverName;

        private ReceiveOfferSelection(ReceiveOfferSource source, UUID offerId, String giverName) {
            this.source = source;
            this.offerId = offerId;
            this.giverName = giverName;
        }

        private static ReceiveOfferSelection local(UUID offerId) {
            return new ReceiveOfferSelection(ReceiveOfferSource.LOCAL, offerId, "");
        }

        private ReceiveOfferSource getSource() {
            return source;
        }

        private UUID getOfferId() {
            return offerId;
        }

        @SuppressWarnings("unused")
        private String getGiverName() {
            return giverName;
        }
    }

    private enum ReceiveOfferSource {
        LOCAL
    }
}
