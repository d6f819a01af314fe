/*
 * Shows a 27-slot screen where a player confirms or cancels releasing one of their claimed mounts,
 * and handles clicks on it. open looks up the horse by the player's UUID and slot number, fills
 * the grid with grey panes, then places confirm, info and cancel items. The holder carries the
 * owner and slot to the click handler, which looks the horse up again before acting. On confirm
 * the handler checks permission and relocation, removes any market listing for the horse, unclaims
 * it and returns to the horses list; cancel goes back to the manage menu.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MountVariantUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class HorseReleaseConfirmMenu implements Listener {

    private final NobleSteedsPlugin plugin;

    public HorseReleaseConfirmMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * If the slot holds no horse, the player gets the slot-empty message with the slot number and
     * sees the horses list instead of this screen.
     */
    public void open(Player player, int slotId) {
        LanguageManager lang = plugin.getLanguageManager();

        ClaimedHorse horse = plugin.getHorseStorageManager().getHorseByOwnerAndIndex(player.getUniqueId(), slotId);
        if (horse == null) {
            player.sendMessage(lang.getPrefixed(player, "horse.slot-empty").replace("%slot%", String.valueOf(slotId)));
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        String title = lang.get(player, "gui.horse-release-title");
        // The holder records who opened the menu and for which slot, and the click handler reads
        // both back from it.
        Inventory inventory = Bukkit.createInventory(new ReleaseConfirmHolder(player.getUniqueId(), slotId), 27, title);

        // Filling comes first so the setItem calls below overwrite only slots 11, 13 and 15,
        // leaving panes everywhere else.
        fill(inventory);

        inventory.setItem(11, new ItemBuilder(Material.LAVA_BUCKET)
                .name(lang.get(player, "gui-items.horse-release-confirm.confirm.name"))
                .lore(replaceHorsePlaceholders(player, lang.getList(player, "gui-items.horse-release-confirm.confirm.lore"), horse))
                .build());

        // The spawn egg matching the mount type serves as the info icon, with the horse
        // placeholders filled into its name and lore.
        inventory.setItem(13, new ItemBuilder(MountVariantUtil.getSpawnEgg(horse.getMountType()))
                .name(replaceHorseName(lang.get(player, "gui-items.horse-release-confirm.info.name"), horse))
                .lore(replaceHorsePlaceholders(player, lang.getList(player, "gui-items.horse-release-confirm.info.lore"), horse))
                .build());

        inventory.setItem(15, new ItemBuilder(Material.BARRIER)
                .name(lang.get(player, "gui-items.horse-release-confirm.cancel.name"))
                .lore(lang.getList(player, "gui-items.horse-release-confirm.cancel.lore"))
                .build());

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks in inventories not held by a ReleaseConfirmHolder are left untouched for other
        // listeners.
        if (!GuiClickUtil.isManagedGui(event, ReleaseConfirmHolder.class)) {
            return;
        }

        // Cancelling before the later checks means clicks that are then ignored, such as in the
        // player's own inventory, still cannot move items.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, ReleaseConfirmHolder.class)) {
            return;
        }

        ReleaseConfirmHolder holder = GuiClickUtil.getTopHolder(event, ReleaseConfirmHolder.class);
        if (holder == null) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        LanguageManager lang = plugin.getLanguageManager();

        // Only the player whose UUID was stored when the menu opened may act on it; anyone else
        // has the menu closed.
        if (!holder.getOwnerUuid().equals(player.getUniqueId())) {
            player.closeInventory();
            player.sendMessage(lang.getPrefixed(player, "general.no-permission"));
            return;
        }

        int slotId = holder.getSlotId();
        // The horse is fetched again instead of reusing the one from open, because the slot may no
        // longer hold it when the click arrives; if it is empty the player is sent back to the
        // list.
        ClaimedHorse horse = plugin.getHorseStorageManager().getHorseByOwnerAndIndex(player.getUniqueId(), slotId);
        if (horse == null) {
            player.sendMessage(lang.getPrefixed(player, "horse.slot-empty").replace("%slot%", String.valueOf(slotId)));
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        int rawSlot = event.getRawSlot();

        // Raw slot 15 is the cancel barrier; it returns to the manage menu without any permission
        // check.
        if (rawSlot == 15) {
            plugin.getHorseManageMenu().open(player, slotId);
            return;
        }

        // Every slot except 11, the confirm bucket, is filler or information and does nothing.
        if (rawSlot != 11) {
            return;
        }

        if (!plugin.requireAction(player, "noblesteeds.release")) {
            return;
        }

        // Release is refused while the horse's entity is marked as relocating, and the menu stays
        // open.
        if (com.telvetor.noblesteeds.util.HorseEntityUtil.isRelocating(horse.getHorseUuid())) {
            player.sendMessage(lang.getPrefixed(player, "release.mount-moving"));
            return;
        }

        // Any market listing for this horse is removed before unclaiming, so no listing remains
        // for a horse that leaves storage.
        MarketListing listing = plugin.getMarketManager().getListingForHorse(horse.getHorseUuid());
        if (listing != null) {
            plugin.getMarketManager().removeListing(listing.getListingId());
        }

        ClaimedHorse removed = plugin.getHorseStorageManager().unclaimHorse(horse.getHorseUuid());
        // A null result means storage had nothing to unclaim, which is reported the same way as an
        // empty slot.
        if (removed == null) {
            player.sendMessage(lang.getPrefixed(player, "horse.slot-empty").replace("%slot%", String.valueOf(slotId)));
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        player.sendMessage(lang.getPrefixed(player, "horse.released")
                .replace("%horse%", removed.getDisplayName())
                .replace("%slot%", String.valueOf(slotId)));

        plugin.getMyHorsesMenu().open(player);
    }

    /**
     * %slot% is filled from the horse's own index, not from the slotId passed to open.
     */
    private String replaceHorseName(String value, ClaimedHorse horse) {
        return value.replace("%horse%", horse.getDisplayName())
                .replace("%slot%", String.valueOf(horse.getHorseIndex()));
    }

    /**
     * Each line of the given list is rewritten in place and the same list is returned. %rarity%
     * becomes the enum constant name, and the yes/no and on/off words come from the language file;
     * for example, a favourite horse gets the gui-items.status.yes text for %favorite%.
     */
    private java.util.List<String> replaceHorsePlaceholders(Player player, java.util.List<String> lines, ClaimedHorse horse) {
        LanguageManager lang = plugin.getLanguageManager();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            line = line.replace("%horse%", horse.getDisplayName())
                    .replace("%slot%", String.valueOf(horse.getHorseIndex()))
                    .replace("%rarity%", horse.getRarity().name())
                    .replace("%favorite%",
                            horse.isFavorite()
                                    ? lang.get(player, "gui-items.status.yes")
                                    : lang.get(player, "gui-items.status.no"))
                    .replace("%shared%",
                            horse.isShared()
                                    ? lang.get(player, "gui-items.status.on")
                                    : lang.get(player, "gui-items.status.off"))
                    .replace("%alive%",
                            horse.isAlive()
                                    ? lang.get(player, "gui-items.status.yes")
                                    : lang.get(player, "gui-items.status.no"));

            lines.set(i, line);
        }

        return lines;
    }

    /**
     * Every slot gets a grey pane whose name is a single space.
     */
    private void fill(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                    .name(" ")
                    .build());
        }
    }

    /**
     * Marks an inventory as this menu and carries the owner UUID and slot number from open to the
     * click handler.
     */
    private static final class ReleaseConfirmHolder implements InventoryHolder {

        private final UUID ownerUuid;
        private final int slotId;

        private ReleaseConfirmHolder(UUID ownerUuid, int slotId) {
            this.ownerUuid = ownerUuid;
            this.slotId = slotId;
        }

        private UUID getOwnerUuid() {
            return ownerUuid;
        }

        private int getSlotId() {
            return slotId;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
