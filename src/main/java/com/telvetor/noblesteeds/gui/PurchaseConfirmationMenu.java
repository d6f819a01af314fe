/*
 * Shows a 27-slot yes/no chest for a purchase: the mount's spawn egg with its name and price sits
 * in the middle, with confirm at slot 11 and cancel at slot 15. The caller supplies both outcomes
 * as callbacks kept in the holder. A click on either button runs the matching callback once, for
 * the player the menu was opened for.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MountVariantUtil;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class PurchaseConfirmationMenu implements Listener {
    private final NobleSteedsPlugin plugin;
    public PurchaseConfirmationMenu(NobleSteedsPlugin plugin) { this.plugin = plugin; }
    public void open(Player player, String mount, String name, String price, Runnable confirm, Runnable cancel) {
        Holder holder = new Holder(player.getUniqueId(), confirm, cancel);
        Inventory inventory = Bukkit.createInventory(holder, 27, plugin.getLanguageManager().get(player, "release.purchase-title"));
        // Every slot is filled with a pane first, and the egg and the two buttons then overwrite
        // slots 13, 11 and 15.
        for (int i = 0; i < 27; i++) inventory.setItem(i, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        inventory.setItem(13, new ItemBuilder(MountVariantUtil.getSpawnEgg(mount)).name(name).lore(List.of(price)).build());
        inventory.setItem(11, new ItemBuilder(Material.LIME_DYE).name(plugin.getLanguageManager().get(player, "release.confirm")).build());
        inventory.setItem(15, new ItemBuilder(Material.BARRIER).name(plugin.getLanguageManager().get(player, "release.cancel")).build());
        player.openInventory(inventory);
    }
    @EventHandler public void click(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, Holder.class)) return;
        event.setCancelled(true);
        if (!GuiClickUtil.isTopInventoryClick(event, Holder.class)) return;
        Holder holder = GuiClickUtil.getTopHolder(event, Holder.class);
        // The used flag stops a second click from running a callback again, and the UUID check
        // ignores clicks from anyone other than the buyer.
        if (holder.used || !holder.player.equals(event.getWhoClicked().getUniqueId())) return;
        int slot = event.getRawSlot();
        if (slot != 11 && slot != 15) return;
        // The flag is set before the callback runs, so it stays set even if the callback throws or
        // reopens a menu.
        holder.used = true;
        (slot == 11 ? holder.confirm : holder.cancel).run();
    }
    @EventHandler public void drag(InventoryDragEvent event) {
        // Drags are cancelled whenever the top inventory is this menu, so items cannot be spread
        // across its slots.
        if (event.getView().getTopInventory().getHolder() instanceof Holder) event.setCancelled(true);
    }
    private static final class Holder implements InventoryHolder {
        /**
         * The buyer's UUID, the two outcome callbacks and the one-shot flag, all scoped to a
         * single opened view.
         */
        final UUID player; final Runnable confirm, cancel; boolean used;
        Holder(UUID player, Runnable confirm, Runnable cancel) { this.player = player; this.confirm = confirm; this.cancel = cancel; }
        @Override public Inventory getInventory() { return null; }
    }
}
