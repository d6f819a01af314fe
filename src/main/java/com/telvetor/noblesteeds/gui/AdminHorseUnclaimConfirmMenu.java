/*
 * Asks an admin to confirm force-unclaiming one horse in a three-row menu with a confirm button in
 * slot 11 and a cancel button in slot 15. open refuses to show the menu if the horse is no longer
 * claimed. The holder carries the owner and horse UUIDs into onInventoryClick. On confirm, the
 * horse's market listing is removed and the horse is unclaimed. Every path ends by reopening the
 * admin horses menu for the same owner.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AdminHorseUnclaimConfirmMenu implements Listener {

    private final NobleSteedsPlugin plugin;

    public AdminHorseUnclaimConfirmMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player admin, UUID ownerUuid, String ownerName, UUID horseUuid) {
        // The horse may have been unclaimed since the previous menu was drawn. In that case the
        // admin is told and sent back instead of shown a menu for a missing horse.
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);
        if (horse == null) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.horse-no-longer-claimed"));
            plugin.getAdminPlayerHorsesMenu().open(admin, ownerUuid, ownerName);
            return;
        }

        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(admin, "gui.admin-horse-unclaim-confirm-title")
                .replace("%horse%", horse.getDisplayName());
        // Only IDs and the owner name are stored, not the ClaimedHorse, so the confirm click looks
        // the horse up again.
        Inventory inventory = Bukkit.createInventory(
                new AdminHorseUnclaimConfirmHolder(ownerUuid, ownerName, horseUuid),
                27,
                title
        );
        // Every slot starts as a pane, so clicks on anything but slots 11 and 15 fall through to
        // the slot != 11 return.
        fill(inventory);

        inventory.setItem(11, new ItemBuilder(Material.LAVA_BUCKET)
                .name(language.get(admin, "gui-items.admin-horse-unclaim-confirm.confirm.name"))
                .lore(replaceHorsePlaceholders(language.getList(admin, "gui-items.admin-horse-unclaim-confirm.confirm.lore"), horse))
                .build());
        inventory.setItem(15, new ItemBuilder(Material.BARRIER)
                .name(language.get(admin, "gui-items.admin-horse-unclaim-confirm.cancel.name"))
                .lore(language.getList(admin, "gui-items.admin-horse-unclaim-confirm.cancel.lore"))
                .build());
        admin.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, AdminHorseUnclaimConfirmHolder.class)) {
            return;
        }
        // Clicks are cancelled as soon as the menu is recognised, before the player, top-inventory
        // and permission checks.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (!GuiClickUtil.isTopInventoryClick(event, AdminHorseUnclaimConfirmHolder.class)) {
            return;
        }
        Player admin = (Player) event.getWhoClicked();
        if (!plugin.hasAdminToolsPermission(admin)) {
            admin.closeInventory();
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "general.no-permission"));
            return;
        }

        AdminHorseUnclaimConfirmHolder holder = GuiClickUtil.getTopHolder(event, AdminHorseUnclaimConfirmHolder.class);
        if (holder == null) {
            return;
        }

        int slot = event.getRawSlot();
        if (slot == 15) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.horse-unclaim-cancelled"));
            plugin.getAdminPlayerHorsesMenu().open(admin, holder.getOwnerUuid(), holder.getOwnerName());
            return;
        }

        if (slot != 11) {
            return;
        }

        // The horse is looked up again at confirm time, because another admin or the owner may
        // have removed it while this menu was open.
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(holder.getHorseUuid());
        if (horse == null) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.horse-no-longer-claimed"));
            plugin.getAdminPlayerHorsesMenu().open(admin, holder.getOwnerUuid(), holder.getOwnerName());
            return;
        }

        // Any market listing for the horse is removed before unclaiming, so no listing is left
        // pointing at a horse that is no longer claimed.
        MarketListing listing = plugin.getMarketManager().getListingForHorse(holder.getHorseUuid());
        if (listing != null) {
            plugin.getMarketManager().removeListing(listing.getListingId());
        }
        ClaimedHorse removedHorse = plugin.getHorseStorageManager().unclaimHorse(holder.getHorseUuid());
        // A null result from unclaimHorse is handled the same way as a horse that was already
        // gone.
        if (removedHorse == null) {
            admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.horse-no-longer-claimed"));
            plugin.getAdminPlayerHorsesMenu().open(admin, holder.getOwnerUuid(), holder.getOwnerName());
            return;
        }
        // The message uses the removed horse's own name and owner name, not the name stored in the
        // holder.
        admin.sendMessage(plugin.getLanguageManager().getPrefixed(admin, "admin.horse-force-unclaimed")
                .replace("%horse%", removedHorse.getDisplayName())
                .replace("%owner%", removedHorse.getOwnerName()));
        plugin.getAdminPlayerHorsesMenu().open(admin, holder.getOwnerUuid(), holder.getOwnerName());
    }

    /**
     * Edits the given list in place. %slot% is filled with the horse's index as stored on the
     * ClaimedHorse.
     */
    private List<String> replaceHorsePlaceholders(List<String> lines, ClaimedHorse horse) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%horse%", horse.getDisplayName())
                    .replace("%owner%", horse.getOwnerName())
                    .replace("%slot%", String.valueOf(horse.getHorseIndex())));
        }
        return lines;
    }

    private void fill(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }
    }

    /**
     * Fixed for the life of one confirm menu. getInventory returns null because the holder only
     * carries these IDs.
     */
    private static final class AdminHorseUnclaimConfirmHolder implements InventoryHolder {
        private final UUID ownerUuid;
        private final String ownerName;
        private final UUID horseUuid;

        private AdminHorseUnclaimConfirmHolder(UUID ownerUuid, String ownerName, UUID horseUuid) {
            this.ownerUuid = ownerUuid;
            this.ownerName = ownerName;
            this.horseUuid = horseUuid;
        }

        private UUID getOwnerUuid() {
            return this.ownerUuid;
        }

        private String getOwnerName() {
            return this.ownerName;
        }

        private UUID getHorseUuid() {
            return this.horseUuid;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
