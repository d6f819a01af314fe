/*
 * Offers a 45-slot chooser between listing a horse from the active stable and listing a stored
 * horse. open covers the inventory in glass and places three buttons. The click handler maps those
 * button slots to the active-horse browser, the stored-horse browser and the main market menu.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Lets players choose whether they are listing an active stable horse or a stored horse.
 */
public final class MarketListSourceMenu implements Listener {

    private final NobleSteedsPlugin plugin;

    public MarketListSourceMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(player, "gui.market-list-source-title");
        // A new SourceHolder tags the inventory so the click handler can tell this menu apart from
        // others.
        Inventory inventory = Bukkit.createInventory(new SourceHolder(), 45, title);
        fill(inventory);

        inventory.setItem(11, new ItemBuilder(Material.SADDLE).name(language.get(player, "gui-items.market-list-source.active.name")).lore(language.getList(player, "gui-items.market-list-source.active.lore")).build());
        inventory.setItem(15, new ItemBuilder(Material.CHEST).name(language.get(player, "gui-items.market-list-source.stored.name")).lore(language.getList(player, "gui-items.market-list-source.stored.lore")).build());
        inventory.setItem(31, new ItemBuilder(Material.BARRIER).name(language.get(player, "gui-items.market-list-source.back.name")).lore(language.getList(player, "gui-items.market-list-source.back.lore")).build());
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, SourceHolder.class)) return;
        // The click is cancelled before the player and top-inventory checks, so no item moves even
        // when those checks return.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (!GuiClickUtil.isTopInventoryClick(event, SourceHolder.class)) return;
        Player player = (Player) event.getWhoClicked();
        int slot = event.getRawSlot();
        // Slots 11, 15 and 31 match the buttons placed in open; clicks on any other top slot land
        // on glass and do nothing.
        if (slot == 11) {
            plugin.getMarketListHorseMenu().open(player);
        } else if (slot == 15) {
            plugin.getMarketListStoredHorseMenu().open(player);
        } else if (slot == 31) {
            plugin.getHorseMarketMenu().open(player);
        }
    }

    private void fill(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }
    }

    /**
     * The holder carries no state; only its type is used, to recognise this menu.
     */
    private static final class SourceHolder implements InventoryHolder {

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
