/*
 * Builds and runs a 45-slot chest menu that lists the players a claimed horse is shared with,
 * fourteen per page, and handles clicks in it. open looks up the horse by owner and index, clamps
 * the requested page, draws the border and control buttons, and records in a SpecificShareHolder
 * which player each content slot shows. onInventoryClick reads that holder back and checks that
 * the clicker owns it and that the horse still exists. It then sends the raw slot to back, paging,
 * add-player, mode switch or removal of the player shown there, and redraws the menu after paging,
 * the mode switch and a removal.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;

import java.util.ArrayList;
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

/**
 * Paginated menu for horse-specific share permissions.
 */
public final class HorseSpecificShareMenu implements Listener {
    /**
     * The fourteen inner slots of rows two and three, in display order; the array length is the
     * page size that open and getMaxPage both use, so changing it changes paging everywhere.
     */
    private static final int[] CONTENT_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25
    };

    private final NobleSteedsPlugin plugin;

    public HorseSpecificShareMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Starts at page 0, which the clamp in the three-argument open always accepts.
     */
    public void open(Player player, int horseIndex) {
        open(player, horseIndex, 0);
    }

    /**
     * Each call builds a new inventory and a new holder, so slot-to-player mappings from the
     * previous page never carry over. If the horse is gone, the player gets the slot-empty message
     * and is returned to the my-horses menu.
     */
    public void open(Player player, int horseIndex, int page) {
        LanguageManager language = plugin.getLanguageManager();
        ClaimedHorse horse = plugin.getHorseStorageManager().getHorseByOwnerAndIndex(player.getUniqueId(), horseIndex);
        if (horse == null) {
            player.sendMessage(language.getPrefixed(player, "horse.slot-empty")
                    .replace("%slot%", String.valueOf(horseIndex)));
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        String title = language.get(player, "gui.horse-share-specific-title")
                .replace("%slot%", String.valueOf(horseIndex));
        // The holder first stores the raw requested page; setPage below replaces it with the
        // clamped page, so later paging clicks count from the page actually shown.
        SpecificShareHolder holder = new SpecificShareHolder(player.getUniqueId(), horseIndex, page);
        Inventory inventory = Bukkit.createInventory(holder, 45, title);
        fillBorder(inventory);

        // The entries are copied into a list so they can be read by position; their order is the
        // iteration order of the map that getSharedPlayers returns.
        List<Map.Entry<UUID, String>> sharedPlayers = new ArrayList<>(plugin.getHorseShareManager()
                .getSharedPlayers(horse.getHorseUuid())
                .entrySet());
        int maxPage = getMaxPage(sharedPlayers.size());
        // Example: 30 shared players give maxPage 2, so a request for page 5 shows page 2, and a
        // request for page -1 (previous from page 0) shows page 0.
        int safePage = Math.max(0, Math.min(page, maxPage));
        holder.setPage(safePage);

        inventory.setItem(4, new ItemBuilder(Material.PLAYER_HEAD)
                .name(language.get(player, "gui-items.horse-specific-share.header.name"))
                .lore(replaceHeaderPlaceholders(
                        player,
                        language.getList(player, "gui-items.horse-specific-share.header.lore"),
                        horse,
                        sharedPlayers.size(),
                        safePage,
                        maxPage))
                .build());
        // Slot 22 is also a content slot, but it is only used for the barrier when no players are
        // listed, so the two never collide.
        if (sharedPlayers.isEmpty()) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(language.get(player, "gui-items.horse-specific-share.empty.name"))
                    .lore(language.getList(player, "gui-items.horse-specific-share.empty.lore"))
                    .build());
        } else {
            // Example: on page 1 with 20 players, start is 14 and end is 20, so entries 14 to 19
            // fill slots 10 through 15 and the rest stay empty.
            int start = safePage * CONTENT_SLOTS.length;
            int end = Math.min(start + CONTENT_SLOTS.length, sharedPlayers.size());
            for (int index = start; index < end; index++) {
                int guiSlot = CONTENT_SLOTS[index - start];
                Map.Entry<UUID, String> entry = sharedPlayers.get(index);
                // This mapping is the only way the click handler learns which player a name tag
                // stands for.
                holder.setPlayer(guiSlot, entry.getKey(), entry.getValue());
                inventory.setItem(guiSlot, new ItemBuilder(Material.NAME_TAG)
                        .name(language.get(player, "gui-items.horse-specific-share.player.name")
                                .replace("%player%", entry.getValue()))
                        .lore(replacePlayerPlaceholders(
                                language.getList(player, "gui-items.horse-specific-share.player.lore"),
                                entry.getValue()))
                        .build());
            }
        }

        // The bottom-row buttons (36 back, 38 previous, 40 add, 42 next, 44 switch) overwrite
        // border panes, and their slot numbers must match the checks in onInventoryClick.
        inventory.setItem(36, new ItemBuilder(Material.BARRIER)
                .name(language.get(player, "gui-items.horse-specific-share.back.name"))
                .lore(language.getList(player, "gui-items.horse-specific-share.back.lore"))
                .build());
        inventory.setItem(38, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.horse-specific-share.previous-page.name"))
                .lore(replacePagePlaceholders(
                        player,
                        language.getList(player, "gui-items.horse-specific-share.previous-page.lore"),
                        safePage,
                        maxPage))
                .build());
        inventory.setItem(40, new ItemBuilder(Material.EMERALD)
                .name(language.get(player, "gui-items.horse-specific-share.add-player.name"))
                .lore(language.getList(player, "gui-items.horse-specific-share.add-player.lore"))
                .build());
        inventory.setItem(42, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.horse-specific-share.next-page.name"))
                .lore(replacePagePlaceholders(
                        player,
                        language.getList(player, "gui-items.horse-specific-share.next-page.lore"),
                        safePage,
                        maxPage))
                .build());
        inventory.setItem(44, new ItemBuilder(Material.OAK_FENCE_GATE)
                .name(language.get(player, "gui-items.horse-specific-share.use-specific-list.name"))
                .lore(language.getList(player, "gui-items.horse-specific-share.use-specific-list.lore"))
                .build());

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, SpecificShareHolder.class)) {
            return;
        }
        // Cancelled before the top-inventory check, so clicks anywhere while this menu is open,
        // including in the player's own inventory, cannot move items.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (!GuiClickUtil.isTopInventoryClick(event, SpecificShareHolder.class)) {
            return;
        }
        SpecificShareHolder holder = GuiClickUtil.getTopHolder(event, SpecificShareHolder.class);
        if (holder == null) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        LanguageManager language = plugin.getLanguageManager();
        // The holder remembers who opened the menu; any other viewer is closed out with a
        // no-permission message.
        if (!holder.getOwnerUuid().equals(player.getUniqueId())) {
            player.closeInventory();
            player.sendMessage(language.getPrefixed(player, "general.no-permission"));
            return;
        }

        int horseIndex = holder.getHorseIndex();
        // The horse is looked up again on each click because it may have been released since the
        // menu was drawn.
        ClaimedHorse horse = plugin.getHorseStorageManager().getHorseByOwnerAndIndex(player.getUniqueId(), horseIndex);
        if (horse == null) {
            player.sendMessage(language.getPrefixed(player, "horse.slot-empty")
                    .replace("%slot%", String.valueOf(horseIndex)));
            plugin.getMyHorsesMenu().open(player);
            return;
        }

        int slot = event.getRawSlot();
        // The back button works without the share action; every other slot, including empty and
        // border slots, requires it first.
        if ((slot != 36) && !plugin.requireAction(player, "noblesteeds.share")) {
            return;
        }
        if (slot == 36) {
            plugin.getHorseShareMenu().open(player, horseIndex);
            return;
        }
        if (slot == 38) {
            // The page is not checked here; open clamps it, so clicking previous on page 0 just
            // redraws page 0.
            open(player, horseIndex, holder.getPage() - 1);
            return;
        }
        if (slot == 40) {
            plugin.getHorseShareInputManager().startAddPlayer(player, horseIndex);
            return;
        }
        if (slot == 42) {
            open(player, horseIndex, holder.getPage() + 1);
            return;
        }
        // Clears the horse's shared flag, announces that the specific list is in use, and redraws
        // the same page.
        if (slot == 44) {
            plugin.getHorseStorageManager().setShared(player.getUniqueId(), horseIndex, false);
            player.sendMessage(language.getPrefixed(player, "horse.share-specific-active")
                    .replace("%horse%", horse.getDisplayName())
                    .replace("%slot%", String.valueOf(horseIndex)));
            open(player, horseIndex, holder.getPage());
            return;
        }

        // Border, header, button and empty content slots have no mapping, so they return null and
        // the click ends here.
        UUID targetUuid = holder.getPlayer(slot);
        String targetName = holder.getPlayerName(slot);
        if (targetUuid == null) {
            return;
        }
        // The success message is sent only when the manager reports a removal, but the menu is
        // redrawn either way so the list matches current data.
        boolean removed = plugin.getHorseShareManager().removeSharedPlayer(horse.getHorseUuid(), targetUuid);
        if (removed) {
            player.sendMessage(language.getPrefixed(player, "horse.share-remove-success")
                    .replace("%player%", targetName == null ? "Unknown" : targetName)
                    .replace("%horse%", horse.getDisplayName())
                    .replace("%slot%", String.valueOf(horseIndex)));
        }
        open(player, horseIndex, holder.getPage());
    }

    /**
     * Edits the given list in place and returns it; page and maxPage are zero-based and shown
     * one-based, and %slot% comes from the horse itself rather than the menu's index.
     */
    private List<String> replaceHeaderPlaceholders(Player player, List<String> lines, ClaimedHorse horse,
                                                   int sharedCount, int page, int maxPage) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%horse%", horse.getDisplayName())
                    .replace("%slot%", String.valueOf(horse.getHorseIndex()))
                    .replace("%shared_count%", String.valueOf(sharedCount))
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1)));
        }
        return lines;
    }

    /**
     * A null name is shown as Unknown.
     */
    private List<String> replacePlayerPlaceholders(List<String> lines, String playerName) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index).replace("%player%", playerName == null ? "Unknown" : playerName));
        }
        return lines;
    }

    /**
     * Both page buttons get the same placeholders: previous is available when page > 0, next when
     * page < maxPage. For example, a single page with page 0 and maxPage 0 marks both unavailable.
     */
    private List<String> replacePagePlaceholders(Player player, List<String> lines, int page, int maxPage) {
        LanguageManager language = plugin.getLanguageManager();
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1))
                    .replace("%previous_status%", page > 0
                            ? language.get(player, "gui-items.horse-specific-share.page.available")
                            : language.get(player, "gui-items.horse-specific-share.page.unavailable"))
                    .replace("%next_status%", page < maxPage
                            ? language.get(player, "gui-items.horse-specific-share.page.available")
                            : language.get(player, "gui-items.horse-specific-share.page.unavailable")));
        }
        return lines;
    }

    /**
     * Returns the zero-based index of the last page, and an empty list still has page 0. Example:
     * 14 players give 0, 15 give 1, 28 give 1.
     */
    private int getMaxPage(int size) {
        if (size <= 0) {
            return 0;
        }
        return (size - 1) / CONTENT_SLOTS.length;
    }

    /**
     * For 45 slots this covers row 0, slots 36 to 44 and columns 0 and 8, leaving slots 10 to 16,
     * 19 to 25 and 28 to 34 open.
     */
    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot < 9 || slot >= 36 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            }
        }
    }

    /**
     * Attached to the inventory, so a click event can be traced back to the owner, horse index,
     * page and slot mappings of the menu that was drawn.
     */
    private static final class SpecificShareHolder implements InventoryHolder {
        private final UUID ownerUuid;
        private final int horseIndex;
        /**
         * Two maps keyed by raw slot number, always filled together by setPlayer, so a slot has
         * both a UUID and a name or neither.
         */
        private final Map<Integer, UUID> playersBySlot = new HashMap<>();
        private final Map<Integer, String> playerNamesBySlot = new HashMap<>();
        /**
         * Not final because open clamps the page after the holder has been created.
         */
        private int page;

        private SpecificShareHolder(UUID ownerUuid, int horseIndex, int page) {
            this.ownerUuid = ownerUuid;
            this.horseIndex = horseIndex;
            this.page = page;
        }

        private UUID getOwnerUuid() {
            return ownerUuid;
        }

        private int getHorseIndex() {
            return horseIndex;
        }

        private int getPage() {
            return page;
        }

        private void setPage(int page) {
            this.page = page;
        }

        private void setPlayer(int slot, UUID playerUuid, String playerName) {
            playersBySlot.put(slot, playerUuid);
            playerNamesBySlot.put(slot, playerName);
        }

        private UUID getPlayer(int slot) {
            return playersBySlot.get(slot);
        }

        private String getPlayerName(int slot) {
            return playerNamesBySlot.get(slot);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
