/*
 * Shows a player's pending item-currency payouts from market sales in a 45-slot chest view and
 * lets them claim each one with a click. open covers every slot with glass panes, places up to 21
 * payouts on the inner slots, and records each payout id against its slot in a fresh holder. The
 * click handler uses that holder to find which payout was clicked. It re-fetches the payout,
 * checks that it still exists and belongs to the clicker, and gates the claim through the payout
 * ledger. It then gives the items, removes the payout and reopens the menu so the view matches the
 * new state.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyUtil;
import com.telvetor.noblesteeds.data.MarketItemPayout;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;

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

public final class MarketItemPayoutReceiveMenu implements Listener {


    /**
     * These are columns 1 to 7 of rows 1 to 3 in a 45-slot inventory, 21 slots in all; payouts
     * beyond the 21st stay hidden until earlier ones are claimed and the menu is reopened.
     */
    private static final int[] PAYOUT_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};
    private final NobleSteedsPlugin plugin;


    public MarketItemPayoutReceiveMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }


    public void open(Player player) {
        LanguageManager language = plugin.getLanguageManager();

        // Each open creates a new holder, so slot-to-payout mappings from an earlier view never
        // carry over into this one.
        Inventory inventory = Bukkit.createInventory(new MarketItemPayoutReceiveHolder(), 45, language.get(player, "gui.market-item-receive-title"));

        // The fill runs first so the setItem calls below replace the glass in the payout,
        // placeholder and back slots.
        fill(inventory);

        // This is the same holder instance passed to createInventory above; it is fetched here so
        // the loop can record slot mappings on it.
        MarketItemPayoutReceiveHolder holder = (MarketItemPayoutReceiveHolder) inventory.getHolder();

        List<MarketItemPayout> payouts = plugin.getMarketItemPayoutManager().getPayouts(player.getUniqueId());
        int slotIndex = 0;

        for (MarketItemPayout payout : payouts) {
            // With more than 21 payouts, the loop stops once all 21 slots are used, so the extra
            // payouts get no slot and no mapping.
            if (slotIndex >= PAYOUT_SLOTS.length) {
                break;
            }

            int slot = PAYOUT_SLOTS[slotIndex++];
            // This mapping is the only link between a clicked slot and a payout; the item drawn in
            // the slot is never read back.
            holder.setPayout(slot, payout.getPayoutId());

            inventory.setItem(slot, new ItemBuilder(payout.getItemCurrencyPrice().getMaterial()).name(language.get(player, "gui-items.market-item-receive.payout.name").replace("%price%", payout.getItemCurrencyPrice().getDisplayText())).lore(replacePayoutPlaceholders(language.getList(player, "gui-items.market-item-receive.payout.lore"), payout)).build());
        }

        // slotIndex is still 0 only when the payout list was empty; slot 22 is also a payout slot,
        // but it has no mapping in that case, so clicking the barrier does nothing.
        if (slotIndex == 0) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER).name(language.get(player, "gui-items.market-item-receive.no-payouts.name")).lore(language.getList(player, "gui-items.market-item-receive.no-payouts.lore")).build());
        }

        // Slot 40 is the bottom-row centre, outside PAYOUT_SLOTS, so the back button never
        // overlaps a payout.
        inventory.setItem(40, new ItemBuilder(Material.BARRIER).name(language.get(player, "gui-items.market-item-receive.back.name")).lore(language.getList(player, "gui-items.market-item-receive.back.lore")).build());

        player.openInventory(inventory);
    }


    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, MarketItemPayoutReceiveHolder.class)) {
            return;
        }

        // Cancelling before any other check keeps items from being moved even when a later check
        // returns early.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        // Clicks in the player's own inventory stay cancelled but are otherwise ignored.
        if (!GuiClickUtil.isTopInventoryClick(event, MarketItemPayoutReceiveHolder.class)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();

        // The permission is checked on each click, not only when the menu opens.
        if (!player.hasPermission("noblesteeds.market")) {
            player.closeInventory();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return;
        }

        int slot = event.getRawSlot();

        if (slot == 40) {
            plugin.getHorseMarketMenu().open(player);
            return;
        }

        MarketItemPayoutReceiveHolder holder = GuiClickUtil.getTopHolder(event, MarketItemPayoutReceiveHolder.class);
        if (holder == null) {
            return;
        }

        // Glass slots, the placeholder slot and any other unmapped raw slot return null here and
        // are ignored.
        UUID payoutId = holder.getPayout(slot);

        if (payoutId == null) {
            return;
        }

        MarketItemPayout payout = plugin.getMarketItemPayoutManager().getPayout(payoutId);

        // The payout is looked up again by id instead of relying on what was drawn. If it has been
        // removed, or its seller is not the clicker, the player gets a message and a redrawn menu.
        if (payout == null || !payout.getSellerUuid().equals(player.getUniqueId())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.item-payout-no-longer-available"));
            open(player);
            return;
        }

        // When the ledger refuses to begin the claim, the result is handled like a vanished
        // payout: the player gets a message, the menu reopens, and no items are given.
        if (!plugin.getPayoutLedger().beginClaim(payout.getPayoutId())) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.item-payout-no-longer-available"));
            open(player);
            return;
        }

        // The steps run in this order: give the items, finish the ledger claim, then remove the
        // payout. The payout is removed only after the items have been handed over.
        ItemCurrencyUtil.give(player, payout.getItemCurrencyPrice());
        plugin.getPayoutLedger().finishClaim(payout.getPayoutId());
        plugin.getMarketItemPayoutManager().removePayout(payout.getPayoutId());

        // The local payout object is still held after removal, so its price, horse and buyer
        // fields can fill in the message.
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "market.item-payout-claimed").replace("%price%", payout.getItemCurrencyPrice().getDisplayText()).replace("%horse%", payout.getHorseName()).replace("%buyer%", payout.getBuyerName()));

        open(player);
    }


    /**
     * Rewrites each line of the given list in place and returns that same list, not a copy.
     */
    private List<String> replacePayoutPlaceholders(List<String> lines, MarketItemPayout payout) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index).replace("%price%", payout.getItemCurrencyPrice().getDisplayText()).replace("%horse%", payout.getHorseName()).replace("%buyer%", payout.getBuyerName()));
        }

        return lines;
    }


    /**
     * Places a blank-named gray pane in every slot, including those overwritten later in open.
     */
    private void fill(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }
    }


    /**
     * The holder type lets GuiClickUtil recognise this menu's inventories, and the holder carries
     * the slot-to-payout map the click handler reads.
     */
    private static final class MarketItemPayoutReceiveHolder implements InventoryHolder {

        private final Map<Integer, UUID> payoutsBySlot = new HashMap<>();

        private void setPayout(int slot, UUID payoutId) {
            payoutsBySlot.put(slot, payoutId);
        }

        private UUID getPayout(int slot) {
            return payoutsBySlot.get(slot);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
