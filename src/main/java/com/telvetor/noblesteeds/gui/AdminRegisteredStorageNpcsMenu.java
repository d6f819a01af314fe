/*
 * Shows the registered storage NPCs returned by the selection manager as player heads in a paged
 * 45-slot chest, 21 per page, and lets an admin deregister one by clicking it. open rebuilds the
 * view from that list each time and stores the page and a slot-to-entry map in a private holder
 * attached to the inventory. The click handler reads that holder back to turn a raw slot into the
 * entry drawn there, so it acts on the snapshot taken at open time. Each action ends by opening a
 * fresh view.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.StorageNpcSelectionManager;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminRegisteredStorageNpcsMenu implements Listener {

    /**
     * The 21 inner slots of rows two to four; its length sets the page size, and position i on a
     * page maps to ID_SLOTS[i].
     */
    private static final int[] ID_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34};

    private final NobleSteedsPlugin plugin;

    public AdminRegisteredStorageNpcsMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int page) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(player, "gui.admin-registered-storage-npcs-title");
        List<StorageNpcSelectionManager.RegisteredNpcEntry> entries = plugin.getStorageNpcSelectionManager().getAllRegisteredNpcs();
        // Gives the last zero-based page: 21 entries gives 20/21 = 0, one page, and 22 gives 21/21
        // = 1, two pages. With no entries Java truncates -1/21 to 0.
        int maxPage = Math.max(0, (entries.size() - 1) / ID_SLOTS.length);
        // Clamps out-of-range requests, so previous on page 0 or next on the last page just
        // redraws the same page.
        int safePage = Math.max(0, Math.min(page, maxPage));

        RegisteredNpcHolder holder = new RegisteredNpcHolder(safePage);
        Inventory inventory = Bukkit.createInventory(holder, 45, title);
        // Panes go into every slot first; the setItem calls below overwrite the slots that carry
        // content.
        fill(inventory);

        if (entries.isEmpty()) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(language.get(player, "gui-items.admin-registered-storage-npcs.empty.name"))
                    .lore(language.getList(player, "gui-items.admin-registered-storage-npcs.empty.lore"))
                    .build());
        } else {
            int start = safePage * ID_SLOTS.length;
            // Walks only this page's slice: on page 1 with 22 entries, start is 21 and the loop
            // stops at 22, putting entry 21 into slot 10.
            for (int index = start; index < Math.min(start + ID_SLOTS.length, entries.size()); index++) {
                int slot = ID_SLOTS[index - start];
                StorageNpcSelectionManager.RegisteredNpcEntry entry = entries.get(index);
                holder.setEntry(slot, entry);
                inventory.setItem(slot, new ItemBuilder(Material.PLAYER_HEAD)
                        .name(language.get(player, "gui-items.admin-registered-storage-npcs.npc.name")
                                .replace("%id%", String.valueOf(entry.getNpcId()))
                                .replace("%name%", entry.getNpcName())
                                .replace("%type%", entry.getType().getDisplayName()))
                        .lore(replaceEntryPlaceholders(language.getList(player, "gui-items.admin-registered-storage-npcs.npc.lore"), entry))
                        .build());
            }
        }

        inventory.setItem(40, new ItemBuilder(Material.BARRIER)
                .name(language.get(player, "gui-items.admin-registered-storage-npcs.back.name"))
                .lore(language.getList(player, "gui-items.admin-registered-storage-npcs.back.lore"))
                .build());
        // Slot 36 is previous and 44 is next; they reuse the market browse text keys and are drawn
        // even when there is only one page.
        for (int slot : new int[]{36, 44}) {
            String key = "gui-items.market-browse." + (slot == 36 ? "previous-page" : "next-page");
            List<String> lore = new ArrayList<>(language.getList(player, key + ".lore"));
            // Pages are stored zero-based but shown one-based, so page 0 with maxPage 1 reads as 1
            // of 2.
            lore.replaceAll(line -> line.replace("%page%", String.valueOf(safePage + 1)).replace("%max_page%", String.valueOf(maxPage + 1)));
            inventory.setItem(slot, new ItemBuilder(Material.PAPER)
                    .name(language.get(player, key + ".name"))
                    .lore(lore)
                    .build());
        }
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, RegisteredNpcHolder.class)) {
            return;
        }
        // Cancelled before any later return, so every click that gets this far is blocked whether
        // or not it triggers an action.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player) || !GuiClickUtil.isTopInventoryClick(event, RegisteredNpcHolder.class)) {
            return;
        }
        // Permission is checked again at click time, so an admin who loses it while the menu is
        // open is shut out on the next click.
        if (!plugin.hasAdminToolsPermission(player)) {
            player.closeInventory();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return;
        }

        RegisteredNpcHolder holder = GuiClickUtil.getTopHolder(event, RegisteredNpcHolder.class);
        if (holder == null) {
            return;
        }
        int slot = event.getRawSlot();
        if (slot == 40) {
            plugin.getAdminNpcRegistrationMenu().open(player);
            return;
        }
        if (slot == 36 || slot == 44) {
            open(player, holder.page + (slot == 36 ? -1 : 1));
            return;
        }

        // Slots with no recorded entry, such as filler panes, yield null and are ignored.
        StorageNpcSelectionManager.RegisteredNpcEntry entry = holder.getEntry(slot);
        if (entry == null) {
            return;
        }
        // Deregisters by the snapshot's type and id, then redraws the same page; if that page is
        // now empty, open clamps to the new last page.
        plugin.getStorageNpcSelectionManager().deregisterNpc(player, entry.getType(), entry.getNpcId());
        open(player, holder.page);
    }

    /**
     * Rewrites each line of the given list in place and returns that same list, so the list passed
     * in must support set.
     */
    private List<String> replaceEntryPlaceholders(List<String> lines, StorageNpcSelectionManager.RegisteredNpcEntry entry) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%id%", String.valueOf(entry.getNpcId()))
                    .replace("%name%", entry.getNpcName())
                    .replace("%type%", entry.getType().getDisplayName()));
        }
        return lines;
    }

    private void fill(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }
    }

    /**
     * Tags the inventory as this menu's and carries the page and slot-to-entry map from open to
     * the click handler; each open builds a new one.
     */
    private static final class RegisteredNpcHolder implements InventoryHolder {

        private final int page;
        private final Map<Integer, StorageNpcSelectionManager.RegisteredNpcEntry> entriesBySlot = new HashMap<>();

        private RegisteredNpcHolder(int page) {
            this.page = page;
        }

        private void setEntry(int slot, StorageNpcSelectionManager.RegisteredNpcEntry entry) {
            entriesBySlot.put(slot, entry);
        }

        private StorageNpcSelectionManager.RegisteredNpcEntry getEntry(int slot) {
            return entriesBySlot.get(slot);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
