/*
 * Builds a paged 54-slot browser of an owner's horses, from which one is picked to list on the
 * market. open passes the owner's stored horses through the collection browser to get the list to
 * show, clamps the page, and draws each entry as available, listed, dead or an empty slot. Only
 * available horses are recorded in the holder. The click handler lets the collection browser
 * handle the click first, then deals with paging, the back button and horse selection. A selected
 * horse is checked again for ownership, listing and life before the price menu opens with the
 * configured default price.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.rarity.HorseRarity;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MountVariantUtil;
import com.telvetor.noblesteeds.util.StatBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Lets an owner choose one of their available horses to list on the market.
 */
public final class MarketListHorseMenu implements Listener {

    /**
     * These are the 28 inner slots, columns 1 to 7 of rows 1 to 4, which are exactly the slots
     * fillBorder leaves uncovered.
     */
    private static final int[] HORSE_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    private final NobleSteedsPlugin plugin;

    public MarketListHorseMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Opens the active-stable listing browser.
     *
     * @param player player viewing the menu
     */
    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int page) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(player, "gui.market-list-horse-title");
        // The holder starts with the requested page; its page field is overwritten below with the
        // clamped value.
        ListHorseHolder holder = new ListHorseHolder(page);
        Inventory inventory = Bukkit.createInventory(
                holder,
                54,
                title
        );

        fillBorder(inventory);

        inventory.setItem(
                4,
                new ItemBuilder(Material.EMERALD)
                        .name(language.get(player, "gui-items.market-list-active.header.name"))
                        .lore(language.getList(player, "gui-items.market-list-active.header.lore"))
                        .build()
        );

        List<ClaimedHorse> horses = plugin.getCollectionBrowser().mounts(player, "MarketListHorseMenu", plugin.getHorseStorageManager().getHorsesForOwner(player.getUniqueId()));
        // Integer division makes 28 horses per page. With 0 horses, (0-1)/28 is 0 because division
        // truncates toward zero; 28 horses give 27/28 = 0; 29 horses give 28/28 = 1, which means
        // two pages.
        int maxPage = Math.max(0, (horses.size() - 1) / HORSE_SLOTS.length);
        // Clamping turns a page of -1 (previous on the first page) into 0, and a page past the end
        // into the last page.
        holder.page = Math.max(0, Math.min(page, maxPage));

        // For example, on page 1 with 40 horses, the loop visits indexes 28 to 39, and subtracting
        // 28 maps them to slots 10 to 16 and 19 to 23.
        for (int index = holder.page * HORSE_SLOTS.length; index < Math.min(horses.size(), holder.page * HORSE_SLOTS.length + HORSE_SLOTS.length); index++) {
            int guiSlot = HORSE_SLOTS[index - holder.page * HORSE_SLOTS.length];
            ClaimedHorse horse = horses.get(index);

            // A null entry is drawn as an empty slot, using its list index for %slot%. It gets no
            // holder mapping, so clicking it does nothing.
            if (horse == null) {
                inventory.setItem(
                        guiSlot,
                        new ItemBuilder(Material.GRAY_DYE)
                                .name(language.get(player, "gui-items.market-list-active.empty-slot.name").replace("%slot%", String.valueOf(index)))
                                .lore(replaceSlotPlaceholder(language.getList(player, "gui-items.market-list-active.empty-slot.lore"), index))
                                .build()
                );

                continue;
            }

            boolean listed = plugin.getMarketManager().isHorseListed(horse.getHorseUuid());
            boolean dead = !horse.isAlive();
            // Because listed is tested first below, a horse that is both listed and dead is drawn
            // as listed.
            boolean unavailable = listed || dead;

            // Only available horses get a holder mapping, so listed and dead entries cannot be
            // clicked into the price menu.
            if (!unavailable) {
                holder.setHorse(guiSlot, horse.getHorseUuid());
            }

            String itemPath;
            Material material;

            if (listed) {
                itemPath = "gui-items.market-list-active.listed-mount";
                material = MountVariantUtil.getSpawnEgg(horse.getMountType());
            } else if (dead) {
                itemPath = "gui-items.market-list-active.dead-mount";
                material = Material.BARRIER;
            } else {
                itemPath = "gui-items.market-list-active.available-mount";
                material = MountVariantUtil.getSpawnEgg(horse.getMountType());
            }

            inventory.setItem(guiSlot, new ItemBuilder(material).name(replaceMountNamePlaceholders(language.get(player, itemPath + ".name"), horse)).lore(replaceMountPlaceholders(player, language.getList(player, itemPath + ".lore"), horse, listed, dead)).build());
        }

        inventory.setItem(
                49,
                new ItemBuilder(Material.BARRIER)
                        .name(language.get(player, "gui-items.market-list-active.back.name"))
                        .lore(language.getList(player, "gui-items.market-list-active.back.lore"))
                        .build()
        );

        // The paging buttons appear only when there is more than one page. Clicks on 48 or 50 are
        // handled either way, and the clamping in open keeps a single-page view on page 0.
        if (maxPage > 0) {
            inventory.setItem(48, new ItemBuilder(Material.PAPER).name(language.get(player, "release.previous")).build());
            inventory.setItem(50, new ItemBuilder(Material.PAPER).name(language.get(player, "release.next")).build());
        }

        // The collection browser decorates the inventory last, after every item this method
        // places.
        plugin.getCollectionBrowser().decorate(player, "MarketListHorseMenu", inventory);

        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, ListHorseHolder.class)) {
            return;
        }

        // The click is cancelled before anything else so no item can be taken, whichever branch
        // returns.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        if (!GuiClickUtil.isTopInventoryClick(event, ListHorseHolder.class)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        LanguageManager language = plugin.getLanguageManager();
        ListHorseHolder pageHolder = GuiClickUtil.getTopHolder(event, ListHorseHolder.class);
        // When the collection browser reports that it handled the click, this handler stops. The
        // callback it is given reopens this menu on page 0.
        if (plugin.getCollectionBrowser().click(player, "MarketListHorseMenu", event.getRawSlot(), event.isRightClick(), () -> open(player))) {
            return;
        }

        // Paging steps one page from the holder's current page; out-of-range results are clamped
        // by open.
        if (event.getRawSlot() == 48 || event.getRawSlot() == 50) {
            open(player, pageHolder.page + (event.getRawSlot() == 48 ? -1 : 1));
            return;
        }

        if (event.getRawSlot() == 49) {
            // Back returns to the source chooser instead of the main market menu.
            plugin.getMarketListSourceMenu().open(player);
            return;
        }

        ListHorseHolder holder = GuiClickUtil.getTopHolder(event, ListHorseHolder.class);
        if (holder == null) {
            return;
        }

        UUID horseUuid = holder.getHorse(event.getRawSlot());

        if (horseUuid == null) {
            return;
        }

        // The horse is fetched again from storage so ownership, listing and life are judged on
        // current data, not on the drawn item.
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(horseUuid);

        if (horse == null || !horse.getOwnerUuid().equals(player.getUniqueId())) {
            player.sendMessage(language.getPrefixed(player, "market.horse-not-owned"));
            open(player);
            return;
        }

        if (plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
            player.sendMessage(language.getPrefixed(player, "market.horse-already-listed"));
            open(player);
            return;
        }

        if (!horse.isAlive()) {
            player.sendMessage(language.getPrefixed(player, "market.dead-horse"));
            open(player);
            return;
        }

        // The default price falls back to 1000.0 when the config key is absent.
        double defaultPrice = plugin.getConfig().getDouble("market.default-price", 1000.0);

        plugin.getMarketPriceMenu().open(player, horse.getHorseUuid(), defaultPrice);
    }


    /**
     * Rewrites the list in place and returns the same list.
     */
    private List<String> replaceSlotPlaceholder(List<String> lines, int slot) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index).replace("%slot%", String.valueOf(slot)));
        }

        return lines;
    }


    /**
     * Here %slot% takes the horse's own index, not its position in this browser's list.
     */
    private String replaceMountNamePlaceholders(String line, ClaimedHorse horse) {
        return line.replace("%horse%", horse.getDisplayName()).replace("%slot%", String.valueOf(horse.getHorseIndex()));
    }

    /**
     * Lines are first filtered through MountLoreUtil for the mount type, then copied into a new
     * list with every placeholder filled. Null lines are skipped.
     */
    private List<String> replaceMountPlaceholders(Player player, List<String> lines, ClaimedHorse horse, boolean listed, boolean dead) {
        lines = MountLoreUtil.filterBreedingQuality(plugin, horse.getMountType(), lines);
        LanguageManager language = plugin.getLanguageManager();
        List<String> replaced = new ArrayList<>();
        // This is an empty string when the mount type does not show breeding quality, which makes
        // the check below drop those lines.
        String breedingQualityLine = MountLoreUtil.showsBreedingQuality(plugin, horse.getMountType()) ? StatBarUtil.buildLore(language.get(player, "gui-items.market-list-active.stat-labels.breeding-quality"), horse.getBreedingQuality(), "&d") : "";

        for (String line : lines) {
            if (line == null) {
                continue;
            }

            // A line holding the breeding-quality bar is dropped rather than left as a blank lore
            // line when there is no bar to show.
            if (line.contains("%breeding_quality_bar%") && breedingQualityLine.trim().isEmpty()) {
                continue;
            }

            replaced.add(line
                    .replace("%horse%", horse.getDisplayName())
                    .replace("%slot%", String.valueOf(horse.getHorseIndex()))
                    .replace("%type%", horse.getMountType())
                    .replace("%rarity%", getRarityDisplayName(horse.getRarity()))
                    .replace("%overall_bar%", StatBarUtil.buildLore(language.get(player, "gui-items.market-list-active.stat-labels.overall-score"), horse.getOverallScore(), "&e"))
                    .replace("%breeding_quality_bar%", breedingQualityLine)
                    .replace("%speed_bar%", StatBarUtil.buildLore(language.get(player, "gui-items.market-list-active.stat-labels.speed"), horse.getSpeedRating(), "&b"))
                    .replace("%jump_bar%", StatBarUtil.buildLore(language.get(player, "gui-items.market-list-active.stat-labels.jump"), horse.getJumpRating(), "&a"))
                    .replace("%health_bar%", StatBarUtil.buildLore(language.get(player, "gui-items.market-list-active.stat-labels.health"), horse.getHealthRating(), "&c"))
                    .replace("%alive%", horse.isAlive() ? language.get(player, "gui-items.status.yes") : language.get(player, "gui-items.status.no"))
                    .replace("%listed%", listed ? language.get(player, "gui-items.status.yes") : language.get(player, "gui-items.status.no"))
                    .replace("%dead%", dead ? language.get(player, "gui-items.status.yes") : language.get(player, "gui-items.status.no")));
        }

        return replaced;
    }


    /**
     * Covers the top row (0 to 8), the bottom row (45 to 53), and the left and right columns (slot
     * % 9 of 0 or 8), leaving the 28 slots in HORSE_SLOTS open.
     */
    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(
                        slot,
                        new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
                                .name(" ")
                                .build()
                );
            }
        }
    }

    /**
     * Reads rarity.tiers.<config key>.display-name from the config and falls back to the enum
     * constant's name when the path is unset.
     */
    private String getRarityDisplayName(HorseRarity rarity) {
        FileConfiguration config = plugin.getConfig();
        String path = "rarity.tiers." + rarity.getConfigKey() + ".display-name";

        return config.getString(path, rarity.name());
    }


    /**
     * Tags this menu's inventories for GuiClickUtil, and holds the current page and the map from
     * slot to available horse.
     */
    private static final class ListHorseHolder implements InventoryHolder {

        /**
         * This field is not final because open replaces the requested page with the clamped one
         * after the holder is created.
         */
        private int page;

        private ListHorseHolder(int page) {
            this.page = page;
        }

        private final Map<Integer, UUID> horsesBySlot = new HashMap<>();

        private void setHorse(int slot, UUID horseUuid) {
            horsesBySlot.put(slot, horseUuid);
        }

        private UUID getHorse(int slot) {
            return horsesBySlot.get(slot);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
