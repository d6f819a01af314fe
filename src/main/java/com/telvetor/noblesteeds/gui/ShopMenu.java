/*
 * Shows a paged shop of mounts and sells them. open builds a six-row menu whose inner 28 slots
 * list the enabled shop items after the collection browser has filtered them, and it records each
 * slot's item id in a ShopHolder together with the viewer and page. Clicking an item opens the
 * purchase confirmation menu, whose confirm callback runs purchase. purchase repeats the
 * permission, item, configuration, currency and free-slot checks, charges the player, spawns and
 * configures the mount at the player's location, then claims it, refunding the charge if spawning
 * or claiming fails. After most failures the shop reopens on the same page.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyUtil;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.rarity.HorseStatsSnapshot;
import com.telvetor.noblesteeds.shop.ShopItem;
import com.telvetor.noblesteeds.util.BreedingQualityUtil;
import com.telvetor.noblesteeds.util.ColorUtil;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.HorseStatEditUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MountSpawnProtectionBypass;
import com.telvetor.noblesteeds.util.MountVariantUtil;
import com.telvetor.noblesteeds.util.StatBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ShopMenu implements Listener {

    private final NobleSteedsPlugin plugin;

    /**
     * This is the inner block of the 54-slot menu: rows two to five, columns two to eight. These
     * 28 slots hold one page of items, and the border is left for filler and controls.
     */
    private static final int[] SHOP_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42, 43
    };

    public ShopMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int page) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(player, "gui.shop-title");

        // The requested page is stored first and replaced by the clamped page once the item count
        // is known.
        ShopHolder holder = new ShopHolder(player.getUniqueId(), page);
        Inventory inventory = Bukkit.createInventory(holder, 54, title);

        fillBorder(inventory);

        List<ShopItem> items = new java.util.ArrayList<ShopItem>(plugin.getShopManager().getEnabledItems());
        // The collection browser may replace or filter the list for this player, and all paging
        // below works on the list it returns.
        items = plugin.getCollectionBrowser().shop(player, "ShopMenu", items);
        int maxPage = getMaxPage(items.size());
        // Clamps the requested page into 0..maxPage, so previous from page 0 (page -1) or next
        // from the last page just redraws an existing page.
        int safePage = Math.max(0, Math.min(page, maxPage));
        holder.setPage(safePage);

        inventory.setItem(50, new ItemBuilder(Material.EMERALD)
                .name(language.get(player, "gui-items.shop.header.name"))
                .lore(replaceHeaderPlaceholders(player, language.getList(player, "gui-items.shop.header.lore"), items.size(), safePage, maxPage))
                .build());

        if (items.isEmpty()) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(language.get(player, "gui-items.shop.empty.name"))
                    .lore(language.getList(player, "gui-items.shop.empty.lore"))
                    .build());
        } else {
            // With 28 slots per page, page 1 starts at index 28. For 30 items end is 30, so
            // indices 28 and 29 land in slots 10 and 11.
            int start = safePage * SHOP_SLOTS.length;
            int end = Math.min(start + SHOP_SLOTS.length, items.size());

            for (int index = start; index < end; index++) {
                int slot = SHOP_SLOTS[index - start];
                ShopItem item = items.get(index);
                // Only the item id is stored; the click handler looks the item up again, so an
                // item removed or disabled since drawing is caught.
                holder.setShopItem(slot, item.getItemId());

                inventory.setItem(slot, new ItemBuilder(getMaterialForMountType(item.getMountType()))
                        .name(language.get(player, "gui-items.shop.item.name")
                                .replace("%name%", item.getDisplayName()))
                        .lore(replaceItemPlaceholders(player, language.getList(player, "gui-items.shop.item.lore"), item))
                        .build());
            }
        }

        inventory.setItem(48, new ItemBuilder(Material.BARRIER)
                .name(language.get(player, "gui-items.shop.close.name"))
                .lore(language.getList(player, "gui-items.shop.close.lore"))
                .build());

        inventory.setItem(45, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.shop.previous-page.name"))
                .lore(replacePagePlaceholders(player, language.getList(player, "gui-items.shop.previous-page.lore"), safePage, maxPage))
                .build());

        inventory.setItem(53, new ItemBuilder(Material.PAPER)
                .name(language.get(player, "gui-items.shop.next-page.name"))
                .lore(replacePagePlaceholders(player, language.getList(player, "gui-items.shop.next-page.lore"), safePage, maxPage))
                .build());

        // With a single page the arrows are replaced by filler, though clicks on slots 45 and 53
        // are still handled and simply redraw page 0 after clamping.
        if (maxPage <= 0) {
            inventory.setItem(45, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            inventory.setItem(53, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }

        // Called after every slot is filled and just before the menu is shown to the player.
        plugin.getCollectionBrowser().decorate(player, "ShopMenu", inventory);
        player.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, ShopHolder.class)) {
            return;
        }
        // Cancelled first, so the click stays cancelled even when a later check returns early.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        if (!GuiClickUtil.isTopInventoryClick(event, ShopHolder.class)) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        LanguageManager language = plugin.getLanguageManager();
        ShopHolder holder = GuiClickUtil.getTopHolder(event, ShopHolder.class);
        if (holder == null) {
            return;
        }

        // The holder records who the menu was built for; any other viewer is refused and the menu
        // is closed.
        if (!holder.getPlayerUuid().equals(player.getUniqueId())) {
            player.closeInventory();
            player.sendMessage(language.getPrefixed(player, "general.no-permission"));
            return;
        }

        int slot = event.getRawSlot();
        // The collection browser gets the first chance at every click, and when it reports the
        // click as handled nothing else runs. The callback it is given reopens the shop at page 0.
        if (plugin.getCollectionBrowser().click(player, "ShopMenu", slot, event.isRightClick(), () -> open(player, 0))) {
            return;
        }
        if (slot == 48) {
            player.closeInventory();
            return;
        }
        if (slot == 45) {
            open(player, holder.getPage() - 1);
            return;
        }
        if (slot == 53) {
            open(player, holder.getPage() + 1);
            return;
        }
        // The buy requirement is checked only after the close and page slots, so paging and
        // closing work without it.
        if (!plugin.requireAction(player, "noblesteeds.shop.buy")) {
            return;
        }

        java.util.UUID itemId = holder.getShopItem(slot);
        if (itemId == null) {
            return;
        }

        ShopItem item = plugin.getShopManager().getItem(itemId);
        if (item == null || !item.isEnabled()) {
            player.sendMessage(language.getPrefixed(player, "shop.item-unavailable"));
            open(player, holder.getPage());
            return;
        }

        // Both callbacks capture the page shown now: cancel returns to it, and confirm passes it
        // on so purchase can reopen there after a failure.
        plugin.getPurchaseConfirmationMenu().open(player, item.getMountType(), item.getDisplayName(),
                item.formatPrice(plugin.getEconomyHook()),
                () -> purchase(player, item, holder.getPage()),
                () -> open(player, holder.getPage()));
    }

    /**
     * Runs from the confirmation callback, possibly well after the click, so the checks are
     * repeated here rather than carried over from the click handler. Payment is reached only after
     * every check passes. The charged flag records whether money or items were actually taken, so
     * refunds happen only in that case.
     */
    private void purchase(Player player, ShopItem item, int returnPage) {
        if (!plugin.requireAction(player, "noblesteeds.shop.buy")) {
            return;
        }
        if (!player.hasPermission("noblesteeds.shop")) {
            return;
        }

        // Re-read the item in case it changed while the confirmation menu was open
        item = plugin.getShopManager().getItem(item.getItemId());
        if (item == null || !item.isEnabled()) {
            open(player, returnPage);
            return;
        }

        LanguageManager language = plugin.getLanguageManager();
        if (!plugin.getConfig().getBoolean("shop.enabled", true)) {
            player.sendMessage(language.getPrefixed(player, "shop.disabled"));
            open(player, returnPage);
            return;
        }
        // An item-currency price needs item-currency.enabled in the config, and any other price
        // needs Vault currency enabled on the economy hook; either way the shop feature itself
        // must be usable.
        boolean usesItemCurrency = item.isItemCurrencyPrice();
        if (!plugin.isShopFeatureUsable() || (usesItemCurrency
                ? !plugin.getConfig().getBoolean("item-currency.enabled", false)
                : !plugin.getEconomyHook().isVaultCurrencyEnabled())) {
            player.sendMessage(language.getPrefixed(player, "shop.economy-unavailable"));
            open(player, returnPage);
            return;
        }

        // -1 means the player has no free horse index under their claim limit; the limit is looked
        // up again for the message.
        int availableSlot = plugin.getHorseStorageManager().getFirstAvailableHorseIndex(player.getUniqueId(), plugin.getClaimLimit(player));
        if (availableSlot == -1) {
            player.sendMessage(language.getPrefixed(player, "shop.no-active-slot")
                    .replace("%max%", String.valueOf(plugin.getClaimLimit(player))));
            open(player, returnPage);
            return;
        }

        if (usesItemCurrency) {
            if (!ItemCurrencyUtil.canPay(player, item.getItemCurrencyPrice())) {
                player.sendMessage(language.getPrefixed(player, "shop.insufficient-item-currency")
                        .replace("%price%", item.formatPrice(plugin.getEconomyHook())));
                open(player, returnPage);
                return;
            }
        } else if (plugin.getEconomyHook().isAvailable() && !plugin.getEconomyHook().has(player, item.getPrice())) {
            player.sendMessage(language.getPrefixed(player, "shop.insufficient-funds")
                    .replace("%price%", item.formatPrice(plugin.getEconomyHook())));
            open(player, returnPage);
            return;
        }

        boolean charged = false;
        if (usesItemCurrency) {
            if (!ItemCurrencyUtil.withdraw(player, item.getItemCurrencyPrice())) {
                player.sendMessage(language.getPrefixed(player, "shop.purchase-payment-failed"));
                open(player, returnPage);
                return;
            }
            charged = true;
        } else if (plugin.getEconomyHook().isAvailable() && item.getPrice() > 0.0D) {
            if (!plugin.getEconomyHook().withdraw(player, item.getPrice())) {
                player.sendMessage(language.getPrefixed(player, "shop.purchase-payment-failed"));
                open(player, returnPage);
                return;
            }
            charged = true;
        }

        // spawnShopMount returns null only for a mount type MountVariantUtil does not support.
        AbstractHorse spawnedMount = spawnShopMount(player, item);
        if (spawnedMount == null) {
            if (charged) {
                refundPurchase(player, item);
            }
            player.sendMessage(language.getPrefixed(player, "shop.purchase-spawn-failed"));
            open(player, returnPage);
            return;
        }

        HorseStatsSnapshot snapshot = plugin.getRarityCalculator().calculate(spawnedMount);
        ClaimedHorse claimedHorse = plugin.getHorseStorageManager().claimHorse(player, spawnedMount, snapshot);
        // A failed claim removes the entity that was already spawned before refunding, so no
        // unclaimed mount is left in the world.
        if (claimedHorse == null) {
            spawnedMount.remove();
            if (charged) {
                refundPurchase(player, item);
            }
            player.sendMessage(language.getPrefixed(player, "shop.purchase-claim-failed"));
            open(player, returnPage);
            return;
        }

        player.closeInventory();
        player.sendMessage(language.getPrefixed(player, "shop.purchase-success")
                .replace("%horse%", claimedHorse.getDisplayName())
                .replace("%slot%", String.valueOf(claimedHorse.getHorseIndex()))
                .replace("%price%", item.formatPrice(plugin.getEconomyHook())));
    }

    /**
     * Gives back the item's price in the currency it was charged in; purchase calls this only when
     * charged is true.
     */
    private void refundPurchase(Player player, ShopItem item) {
        if (item.isItemCurrencyPrice()) {
            ItemCurrencyUtil.give(player, item.getItemCurrencyPrice());
            return;
        }
        plugin.getEconomyHook().deposit(player.getUniqueId(), player.getName(), item.getPrice());
    }

    /**
     * Parses the item's mount type and returns null without spawning when it is unsupported.
     * Otherwise it loads the chunk at the player's location, spawns the entity there inside
     * MountSpawnProtectionBypass.runWithBypass, and makes it an adult tamed mount owned by the
     * player. It then applies the item's name, variant, stat percentages and breeding quality.
     */
    private AbstractHorse spawnShopMount(Player player, ShopItem item) {
        EntityType entityType = parseEntityType(item.getMountType());
        if (!MountVariantUtil.isSupported(entityType)) {
            return null;
        }

        Location location = player.getLocation();
        // The chunk is loaded, generating it if needed, before anything is spawned in it.
        location.getChunk().load(true);

        // The cast relies on the isSupported check above having accepted the entity type.
        AbstractHorse mount = MountSpawnProtectionBypass.runWithBypass(
                () -> (AbstractHorse) location.getWorld().spawnEntity(location, entityType)
        );
        mount.setAdult();
        mount.setTamed(true);
        mount.setOwner(player);
        mount.setCustomName(ColorUtil.color(item.getDisplayName()));
        mount.setCustomNameVisible(true);
        MountVariantUtil.applyVariant(mount, item.getMountType(), item.getVariantName());
        HorseStatEditUtil.applyPercentStats(plugin, mount, item.getSpeedPercent(),
                item.getJumpPercent(), item.getHealthPercent());
        BreedingQualityUtil.setTaggedQuality(plugin, mount, item.getBreedingQuality());
        return mount;
    }

    /**
     * Blank or unknown names fall back to HORSE; otherwise the name is trimmed and upper-cased
     * with Locale.ROOT, so " donkey " becomes DONKEY.
     */
    private EntityType parseEntityType(String mountType) {
        if (mountType == null || mountType.trim().isEmpty()) {
            return EntityType.HORSE;
        }
        try {
            return EntityType.valueOf(mountType.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return EntityType.HORSE;
        }
    }

    /**
     * Pages are held zero-based and shown one-based: page 0 with maxPage 1 renders as page 1 of 2.
     */
    private List<String> replaceHeaderPlaceholders(Player player, List<String> lines, int itemCount, int page, int maxPage) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%items%", String.valueOf(itemCount))
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1)));
        }
        return lines;
    }

    /**
     * %previous_status% reads available when page > 0, and %next_status% when page < maxPage. On
     * page 1 of 0..1, previous is available and next is not.
     */
    private List<String> replacePagePlaceholders(Player player, List<String> lines, int page, int maxPage) {
        LanguageManager language = plugin.getLanguageManager();
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1))
                    .replace("%previous_status%", page > 0
                            ? language.get(player, "gui-items.shop.page.available")
                            : language.get(player, "gui-items.shop.page.unavailable"))
                    .replace("%next_status%", page < maxPage
                            ? language.get(player, "gui-items.shop.page.available")
                            : language.get(player, "gui-items.shop.page.unavailable")));
        }
        return lines;
    }

    private List<String> replaceItemPlaceholders(Player player, List<String> lines, ShopItem item) {
        // Breeding-quality lines may be filtered out first depending on the mount type, and the
        // loop then works on the list that call returns.
        lines = MountLoreUtil.filterBreedingQuality(plugin, item.getMountType(), lines);
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%id%", shortShopId(item))
                    .replace("%full_id%", item.getItemId().toString())
                    .replace("%name%", item.getDisplayName())
                    .replace("%type%", item.getMountType())
                    .replace("%variant%", item.getVariantName())
                    .replace("%speed_bar%", StatBarUtil.buildLore("&bSpeed", item.getSpeedPercent(), "&b"))
                    .replace("%jump_bar%", StatBarUtil.buildLore("&aJump", item.getJumpPercent(), "&a"))
                    .replace("%health_bar%", StatBarUtil.buildLore("&cHealth", item.getHealthPercent(), "&c"))
                    .replace("%breeding_quality_bar%", StatBarUtil.buildLore(plugin.getLanguageManager().get(player, "release.breeding"), item.getBreedingQuality(), "&d"))
                    .replace("%speed%", String.format(Locale.US, "%.1f", item.getSpeedPercent()))
                    .replace("%jump%", String.format(Locale.US, "%.1f", item.getJumpPercent()))
                    .replace("%health%", String.format(Locale.US, "%.1f", item.getHealthPercent()))
                    .replace("%breeding%", String.format(Locale.US, "%.1f", item.getBreedingQuality()))
                    .replace("%price%", item.formatPrice(plugin.getEconomyHook())));
        }
        return lines;
    }

    /**
     * Strips the dashes from the 36-character UUID text, leaving 32 hex characters, and keeps the
     * first 8; a null item or id yields "unknown".
     */
    private String shortShopId(ShopItem item) {
        if (item == null || item.getItemId() == null) {
            return "unknown";
        }

        String compactId = item.getItemId().toString().replace("-", "");
        if (compactId.length() <= 8) {
            return compactId;
        }
        return compactId.substring(0, 8);
    }

    private Material getMaterialForMountType(String mountType) {
        return MountVariantUtil.getSpawnEgg(mountType);
    }

    /**
     * Gives the zero-based index of the last page as (size - 1) / 28, so 28 items give 0 and 29
     * give 1. An empty list still has page 0.
     */
    private int getMaxPage(int size) {
        if (size <= 0) {
            return 0;
        }
        return (size - 1) / SHOP_SLOTS.length;
    }

    /**
     * Covers only the top and bottom rows and the first and last columns, leaving the 28
     * SHOP_SLOTS empty for items. For example, slot 17 is on the right edge because 17 % 9 is 8.
     */
    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            }
        }
    }

    /**
     * Attached to each shop inventory, this holder lets the click handler recognise the menu. It
     * carries the viewer, the clamped page and the slot-to-item-id map built by open.
     */
    private static final class ShopHolder implements InventoryHolder {

        private final UUID playerUuid;
        private int page;
        /**
         * Only item slots on the current page have entries; control and filler slots map to null.
         */
        private final Map<Integer, UUID> shopItemsBySlot = new HashMap<>();

        private ShopHolder(UUID playerUuid, int page) {
            this.playerUuid = playerUuid;
            this.page = page;
        }

        private UUID getPlayerUuid() {
            return playerUuid;
        }

        private int getPage() {
            return page;
        }

        private void setPage(int page) {
            this.page = page;
        }

        private void setShopItem(int slot, UUID itemId) {
            shopItemsBySlot.put(slot, itemId);
        }

        private UUID getShopItem(int slot) {
            return shopItemsBySlot.get(slot);
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
