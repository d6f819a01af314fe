/*
 * Shows a 45-slot sharing menu for one of the player's claimed horses and handles clicks on it.
 * open derives the share state from two sources, the horse's shared flag in storage and whether
 * the share manager lists any specific players, and renders header, private, specific and everyone
 * buttons whose lore reflects that state, plus give, info and back items. Clicks on private or
 * everyone change storage and reopen the menu so the lore updates. Specific, give and back hand
 * off to another menu or to the give input flow. The holder carries owner and slot from open to
 * the click handler, which looks the horse up again.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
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

public final class HorseShareMenu implements Listener {

    private final NobleSteedsPlugin plugin;

    public HorseShareMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player, int slotId) {
        LanguageManager lang = plugin.getLanguageManager();

        ClaimedHorse horse = plugin.getHorseStorageManager().getHorseByOwnerAndIndex(player.getUniqueId(), slotId);
        if (horse == null) {
            player.sendMessage(lang.getPrefixed(player, "horse.slot-empty").replace("%slot%", String.valueOf(slotId)));
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        // This is true when at least one specific player has access; it only chooses status and
        // action texts, and the shared flag still takes precedence over it.
        boolean specificMode = !plugin.getHorseShareManager().getSharedPlayers(horse.getHorseUuid()).isEmpty();

        String title = lang.get(player, "gui.horse-share-title")
                .replace("%slot%", String.valueOf(slotId));

        // Size 45 is five rows; the holder stores the opener's UUID and slot for the click
        // handler.
        Inventory inventory = Bukkit.createInventory(new HorseShareHolder(player.getUniqueId(), slotId), 45, title);

        // Panes go in first so only the item slots set below differ from filler.
        fill(inventory);

        inventory.setItem(4, new ItemBuilder(MountVariantUtil.getSpawnEgg(horse.getMountType()))
                .name(replaceHorseName(lang.get(player, "gui-items.horse-share.header.name"), horse))
                .lore(replaceSharePlaceholders(player, lang.getList(player, "gui-items.horse-share.header.lore"), horse, specificMode))
                .build());

        inventory.setItem(11, new ItemBuilder(Material.IRON_DOOR)
                .name(lang.get(player, "gui-items.horse-share.private.name"))
                .lore(replaceSharePlaceholders(player, lang.getList(player, "gui-items.horse-share.private.lore"), horse, specificMode))
                .build());

        inventory.setItem(13, new ItemBuilder(Material.PLAYER_HEAD)
                .name(lang.get(player, "gui-items.horse-share.specific.name"))
                .lore(replaceSharePlaceholders(player, lang.getList(player, "gui-items.horse-share.specific.lore"), horse, specificMode))
                .build());

        inventory.setItem(15, new ItemBuilder(Material.OAK_FENCE_GATE)
                .name(lang.get(player, "gui-items.horse-share.everyone.name"))
                .lore(replaceSharePlaceholders(player, lang.getList(player, "gui-items.horse-share.everyone.lore"), horse, specificMode))
                .build());

        inventory.setItem(29, new ItemBuilder(Material.NAME_TAG)
                .name(lang.get(player, "gui-items.horse-share.give.name"))
                .lore(lang.getList(player, "gui-items.horse-share.give.lore"))
                .build());

        inventory.setItem(31, new ItemBuilder(Material.BOOK)
                .name(lang.get(player, "gui-items.horse-share.info.name"))
                .lore(lang.getList(player, "gui-items.horse-share.info.lore"))
                .build());

        inventory.setItem(35, new ItemBuilder(Material.BARRIER)
                .name(lang.get(player, "gui-items.horse-share.back.name"))
                .lore(lang.getList(player, "gui-items.horse-share.back.lore"))
                .build());

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks in inventories not held by a HorseShareHolder are left untouched for other
        // listeners.
        if (!GuiClickUtil.isManagedGui(event, HorseShareHolder.class)) {
            return;
        }

        // Cancelling before the remaining checks keeps items from being moved even when the click
        // is later ignored.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, HorseShareHolder.class)) {
            return;
        }

        HorseShareHolder holder = GuiClickUtil.getTopHolder(event, HorseShareHolder.class);
        if (holder == null) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        LanguageManager lang = plugin.getLanguageManager();

        // Only the player who opened this menu may use it; anyone else has it closed and gets the
        // no-permission message.
        if (!holder.getOwnerUuid().equals(player.getUniqueId())) {
            player.closeInventory();
            player.sendMessage(lang.getPrefixed(player, "general.no-permission"));
            return;
        }

        int slotId = holder.getSlotId();
        // The slot is checked again at click time, since it may no longer hold a horse; if empty,
        // the player goes back to the list.
        ClaimedHorse horse = plugin.getHorseStorageManager().getHorseByOwnerAndIndex(player.getUniqueId(), slotId);
        if (horse == null) {
            player.sendMessage(lang.getPrefixed(player, "horse.slot-empty").replace("%slot%", String.valueOf(slotId)));
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        int rawSlot = event.getRawSlot();

        // Every slot except back (35) needs the share permission, so a player without it can still
        // leave; filler pane clicks also go through this check before falling through with no
        // effect.
        if (rawSlot != 35 && !plugin.requireAction(player, "noblesteeds.share")) {
            return;
        }

        if (rawSlot == 11) {
            // Going private turns the shared flag off and also clears the specific-player list, so
            // neither form of sharing remains.
            ClaimedHorse updated = plugin.getHorseStorageManager().setShared(player.getUniqueId(), slotId, false);
            if (updated != null) {
                plugin.getHorseShareManager().clearHorse(updated.getHorseUuid());
                player.sendMessage(lang.getPrefixed(player, "horse.share-private")
                        .replace("%horse%", updated.getDisplayName())
                        .replace("%slot%", String.valueOf(slotId)));
            }

            // Reopening rebuilds the menu so the status and action lines show the new state; it
            // runs even when setShared returned null.
            open(player, slotId);
            return;
        }

        if (rawSlot == 15) {
            // Sharing with everyone sets the flag but leaves any specific players in place; the
            // status then reads everyone because the flag is checked first when placeholders are
            // filled.
            ClaimedHorse updated = plugin.getHorseStorageManager().setShared(player.getUniqueId(), slotId, true);
            if (updated != null) {
                player.sendMessage(lang.getPrefixed(player, "horse.share-everyone")
                        .replace("%horse%", updated.getDisplayName())
                        .replace("%slot%", String.valueOf(slotId)));
            }

            open(player, slotId);
            return;
        }

        // Choosing specific players is handled in a separate menu for the same slot.
        if (rawSlot == 13) {
            plugin.getHorseSpecificShareMenu().open(player, slotId);
            return;
        }

        if (rawSlot == 29) {
            // Giving the horse away is handed to the give input manager instead of another menu.
            plugin.getHorseGiveInputManager().startGive(player, slotId);
            return;
        }

        if (rawSlot == 35) {
            plugin.getHorseManageMenu().open(player, slotId);
        }
    }

    /**
     * %slot% is filled from the horse's own index, not the slotId passed to open.
     */
    private String replaceHorseName(String value, ClaimedHorse horse) {
        return value.replace("%horse%", horse.getDisplayName())
                .replace("%slot%", String.valueOf(horse.getHorseIndex()));
    }

    /**
     * Status precedence is shared flag, then specific players, then private. Example: shared false
     * with two specific players gives status specific, the current marker for %specific_action%,
     * and the private and everyone buttons their own action texts. Lines are rewritten in place
     * and the given list is returned.
     */
    private java.util.List<String> replaceSharePlaceholders(Player player, java.util.List<String> lines, ClaimedHorse horse, boolean specificMode) {
        LanguageManager lang = plugin.getLanguageManager();

        String status;
        if (horse.isShared()) {
            status = lang.get(player, "gui-items.horse-share.status.everyone");
        } else if (specificMode) {
            status = lang.get(player, "gui-items.horse-share.status.specific");
        } else {
            status = lang.get(player, "gui-items.horse-share.status.private");
        }

        // Exactly one of the three action texts is the current marker, matching the status chosen
        // above; the other two show the text for switching to that mode.
        String privateAction = (!horse.isShared() && !specificMode)
                ? lang.get(player, "gui-items.horse-share.action.current")
                : lang.get(player, "gui-items.horse-share.action.private");
        String specificAction = (specificMode && !horse.isShared())
                ? lang.get(player, "gui-items.horse-share.action.current")
                : lang.get(player, "gui-items.horse-share.action.specific");
        String everyoneAction = horse.isShared()
                ? lang.get(player, "gui-items.horse-share.action.current")
                : lang.get(player, "gui-items.horse-share.action.everyone");

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            line = line.replace("%horse%", horse.getDisplayName())
                    .replace("%slot%", String.valueOf(horse.getHorseIndex()))
                    .replace("%share_status%", status)
                    .replace("%private_action%", privateAction)
                    .replace("%specific_action%", specificAction)
                    .replace("%everyone_action%", everyoneAction);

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
    private static final class HorseShareHolder implements InventoryHolder {

        private final UUID ownerUuid;
        private final int slotId;

        private HorseShareHolder(UUID ownerUuid, int slotId) {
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
