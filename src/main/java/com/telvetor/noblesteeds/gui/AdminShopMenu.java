/*
 * Lists the shop manager's items in a paged 54-slot admin chest, 28 per page, and lets the admin
 * who opened it toggle an item with a left-click or remove it with a right-click. open passes the
 * items through the collection browser, then pages the returned list into the inner slots while
 * the bottom row holds back, header, add and page controls. A private holder records the opener's
 * UUID, the clamped page and the item ID in each slot, and the click handler uses it to resolve
 * clicks. A click goes first to the collection browser, then to the fixed control slots, then to
 * item slots, and each change redraws the page from current data.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.chat.AdminShopInputManager;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.shop.ShopItem;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MountVariantUtil;
import com.telvetor.noblesteeds.util.StatBarUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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

public final class AdminShopMenu implements Listener {

    /**
     * The 28 slots inside the border across rows two to five; its length sets the page size used
     * by getMaxPage and the paging loop.
     */
    private static final int[] SHOP_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};

    private final NobleSteedsPlugin plugin;

    public AdminShopMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player admin) {
        open(admin, 0);
    }

    public void open(Player admin, int page) {
        LanguageManager language = plugin.getLanguageManager();
        String title = language.get(admin, "gui.admin-shop-title");
        // Built with the requested page because the inventory needs a holder before the item count
        // is known; setPage replaces it with the clamped value below, so click arithmetic starts
        // from a valid page.
        AdminShopHolder holder = new AdminShopHolder(admin.getUniqueId(), page);
        Inventory inventory = Bukkit.createInventory(holder, 54, title);
        fillBorder(inventory);

        List<ShopItem> items = new ArrayList<>(plugin.getShopManager().getItems());
        // From here on the browser's returned list is what gets counted, paged and shown, so the
        // header totals follow it rather than the raw shop list.
        items = plugin.getCollectionBrowser().shop(admin, "AdminShopMenu", items);
        int maxPage = getMaxPage(items.size());
        int safePage = Math.max(0, Math.min(page, maxPage));
        holder.setPage(safePage);

        // Shows total items, how many are enabled and the one-based page position.
        inventory.setItem(49, new ItemBuilder(Material.GOLDEN_HORSE_ARMOR)
                .name(language.get(admin, "gui-items.admin-shop.header.name"))
                .lore(replaceHeaderPlaceholders(admin, language.getList(admin, "gui-items.admin-shop.header.lore"),
                        items.size(), (int) items.stream().filter(ShopItem::isEnabled).count(), safePage, maxPage))
                .build());

        if (items.isEmpty()) {
            inventory.setItem(22, new ItemBuilder(Material.BARRIER)
                    .name(language.get(admin, "gui-items.admin-shop.empty.name"))
                    .lore(language.getList(admin, "gui-items.admin-shop.empty.lore"))
                    .build());
        } else {
            int start = safePage * SHOP_SLOTS.length;
            int end = Math.min(start + SHOP_SLOTS.length, items.size());
            // With 30 items, page 1 starts at 28 and ends at 30, placing items 28 and 29 in slots
            // 10 and 11.
            for (int index = start; index < end; index++) {
                int slot = SHOP_SLOTS[index - start];
                ShopItem item = items.get(index);
                holder.setShopItem(slot, item.getItemId());
                // Enabled items show the mount type's spawn egg and disabled ones gray dye, so
                // state is visible without reading the lore.
                inventory.setItem(slot, new ItemBuilder(item.isEnabled() ? getMaterialForMountType(item.getMountType()) : Material.GRAY_DYE)
                        .name(language.get(admin, item.isEnabled()
                                        ? "gui-items.admin-shop.item.enabled-name"
                                        : "gui-items.admin-shop.item.disabled-name")
                                .replace("%name%", item.getDisplayName()))
                        .lore(replaceItemPlaceholders(admin, language.getList(admin, "gui-items.admin-shop.item.lore"), item))
                        .build());
            }
        }

        inventory.setItem(48, new ItemBuilder(Material.BARRIER)
                .name(language.get(admin, "gui-items.admin-shop.back.name"))
                .lore(language.getList(admin, "gui-items.admin-shop.back.lore"))
                .build());
        inventory.setItem(45, new ItemBuilder(Material.PAPER)
                .name(language.get(admin, "gui-items.admin-shop.previous-page.name"))
                .lore(replacePagePlaceholders(admin, language.getList(admin, "gui-items.admin-shop.previous-page.lore"), safePage, maxPage))
                .build());
        inventory.setItem(53, new ItemBuilder(Material.PAPER)
                .name(language.get(admin, "gui-items.admin-shop.next-page.name"))
                .lore(replacePagePlaceholders(admin, language.getList(admin, "gui-items.admin-shop.next-page.lore"), safePage, maxPage))
                .build());
        // With a single page the paper buttons are swapped for filler panes; clicks on 45 or 53
        // still reach the handler, and open clamps the resulting page back to 0.
        if (maxPage <= 0) {
            inventory.setItem(45, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            inventory.setItem(53, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        }
        inventory.setItem(50, new ItemBuilder(Material.EMERALD).name(language.get(admin, "release.add-shop")).build());
        // Runs after all fixed items are placed, so anything it sets in a slot replaces what is
        // there.
        plugin.getCollectionBrowser().decorate(admin, "AdminShopMenu", inventory);
        admin.openInventory(inventory);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!GuiClickUtil.isManagedGui(event, AdminShopHolder.class)) {
            return;
        }
        // Cancelled before any later return, so no click that gets this far can move an item.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player admin)) {
            return;
        }
        if (!GuiClickUtil.isTopInventoryClick(event, AdminShopHolder.class)) {
            return;
        }
        LanguageManager language = plugin.getLanguageManager();
        AdminShopHolder holder = GuiClickUtil.getTopHolder(event, AdminShopHolder.class);
        if (holder == null) {
            return;
        }
        // Either permission is enough; checking at click time makes revoked access take effect on
        // the next click.
        if (!admin.hasPermission("noblesteeds.admin") && !admin.hasPermission("noblesteeds.admin.shop")) {
            admin.closeInventory();
            admin.sendMessage(language.getPrefixed(admin, "general.no-permission"));
            return;
        }
        // A view opened by another UUID is handled the same way as a missing permission.
        if (!holder.getAdminUuid().equals(admin.getUniqueId())) {
            admin.closeInventory();
            admin.sendMessage(language.getPrefixed(admin, "general.no-permission"));
            return;
        }

        int slot = event.getRawSlot();
        // The browser sees each slot first; when it reports the click as handled nothing else
        // runs, and its callback reopens at page 0.
        if (plugin.getCollectionBrowser().click(admin, "AdminShopMenu", slot, event.isRightClick(), () -> open(admin, 0))) {
            return;
        }
        if (slot == 50) {
            // Starts a chat input flow for adding an item; this menu is not reopened here.
            AdminShopInputManager.start(plugin, admin);
            return;
        }
        if (slot == 48) {
            plugin.getAdminMainMenu().open(admin);
            return;
        }
        if (slot == 45) {
            open(admin, holder.getPage() - 1);
            return;
        }
        if (slot == 53) {
            open(admin, holder.getPage() + 1);
            return;
        }

        // Only slots filled by the paging loop hold an ID; border panes and unused inner slots
        // return null.
        UUID itemId = holder.getShopItem(slot);
        if (itemId == null) {
            return;
        }
        // Looked up again by ID because the item may have changed or been removed since the page
        // was drawn; a missing one is reported with its full ID and the page redrawn.
        ShopItem item = plugin.getShopManager().getItem(itemId);
        if (item == null) {
            admin.sendMessage(language.getPrefixed(admin, "shop.admin-remove-not-found")
                    .replace("%id%", itemId.toString()));
            open(admin, holder.getPage());
            return;
        }

        // Right-click removes; any other click falls through to the toggle below.
        if (event.isRightClick()) {
            boolean removed = plugin.getShopManager().removeItem(item.getItemId());
            if (removed) {
                admin.sendMessage(language.getPrefixed(admin, "shop.admin-removed")
                        .replace("%id%", shortShopId(item))
                        .replace("%full_id%", item.getItemId().toString())
                        .replace("%name%", item.getDisplayName()));
            } else {
                admin.sendMessage(language.getPrefixed(admin, "shop.admin-remove-not-found")
                        .replace("%id%", shortShopId(item)));
            }
            open(admin, holder.getPage());
            return;
        }

        // Flips the state of the freshly fetched item; if setEnabled reports no update no message
        // is sent, but the page is still redrawn.
        boolean newEnabled = !item.isEnabled();
        boolean updated = plugin.getShopManager().setEnabled(item.getItemId(), newEnabled);
        if (updated) {
            admin.sendMessage(language.getPrefixed(admin, newEnabled ? "shop.admin-enabled" : "shop.admin-disabled")
                    .replace("%id%", shortShopId(item))
                    .replace("%full_id%", item.getItemId().toString())
                    .replace("%name%", item.getDisplayName()));
        }
        open(admin, holder.getPage());
    }

    /**
     * Rewrites the given list in place; page numbers are shown one-based, so page 0 with maxPage 2
     * reads as 1 of 3.
     */
    private List<String> replaceHeaderPlaceholders(Player admin, List<String> lines, int totalItems, int enabledItems, int page, int maxPage) {
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%items%", String.valueOf(totalItems))
                    .replace("%enabled%", String.valueOf(enabledItems))
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1)));
        }
        return lines;
    }

    /**
     * Both page buttons get the same placeholders: previous reads available when page > 0, next
     * when page < maxPage, so page 0 of maxPage 2 shows previous unavailable and next available.
     */
    private List<String> replacePagePlaceholders(Player admin, List<String> lines, int page, int maxPage) {
        LanguageManager language = plugin.getLanguageManager();
        for (int index = 0; index < lines.size(); index++) {
            lines.set(index, lines.get(index)
                    .replace("%page%", String.valueOf(page + 1))
                    .replace("%max_page%", String.valueOf(maxPage + 1))
                    .replace("%previous_status%", page > 0 ? language.get(admin, "gui-items.admin-shop.page.available") : language.get(admin, "gui-items.admin-shop.page.unavailable"))
                    .replace("%next_status%", page < maxPage ? language.get(admin, "gui-items.admin-shop.page.available") : language.get(admin, "gui-items.admin-shop.page.unavailable")));
        }
        return lines;
    }

    private List<String> replaceItemPlaceholders(Player admin, List<String> lines, ShopItem item) {
        // Reassigned because the filtered list may not be the one passed in; the loop below writes
        // into whichever list it returns.
        lines = MountLoreUtil.filterBreedingQuality(plugin, item.getMountType(), lines);
        LanguageManager language = plugin.getLanguageManager();
        for (int index = 0; index < lines.size(); index++) {
            // Numbers use Locale.US so the decimal point is a dot whatever the server locale, and
            // %.1f keeps one place, so 12.34 shows as 12.3.
            lines.set(index, lines.get(index)
                    .replace("%id%", shortShopId(item))
                    .replace("%full_id%", item.getItemId().toString())
                    .replace("%name%", item.getDisplayName())
                    .replace("%type%", item.getMountType())
                    .replace("%variant%", item.getVariantName())
                    .replace("%speed_bar%", StatBarUtil.buildLore("&bSpeed", item.getSpeedPercent(), "&b"))
                    .replace("%jump_bar%", StatBarUtil.buildLore("&aJump", item.getJumpPercent(), "&a"))
                    .replace("%health_bar%", StatBarUtil.buildLore("&cHealth", item.getHealthPercent(), "&c"))
                    .replace("%breeding_quality_bar%", StatBarUtil.buildLore(plugin.getLanguageManager().get(admin, "release.breeding"), item.getBreedingQuality(), "&d"))
                    .replace("%speed%", String.format(java.util.Locale.US, "%.1f", item.getSpeedPercent()))
                    .replace("%jump%", String.format(java.util.Locale.US, "%.1f", item.getJumpPercent()))
                    .replace("%health%", String.format(java.util.Locale.US, "%.1f", item.getHealthPercent()))
                    .replace("%breeding%", String.format(java.util.Locale.US, "%.1f", item.getBreedingQuality()))
                    .replace("%price%", item.formatPrice(plugin.getEconomyHook()))
                    .replace("%enabled%", item.isEnabled() ? language.get(admin, "gui-items.status.yes") : language.get(admin, "gui-items.status.no")));
        }
        return lines;
    }

    /**
     * Drops the hyphens from the UUID's string form and keeps the first 8 of its 32 hex digits, so
     * 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567; a null item or ID gives unknown.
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
     * Last zero-based page: 28 items gives 27/28 = 0 and 29 gives 28/28 = 1; an empty list returns
     * 0 directly.
     */
    private int getMaxPage(int size) {
        if (size <= 0) {
            return 0;
        }
        return (size - 1) / SHOP_SLOTS.length;
    }

    /**
     * Places panes on the top and bottom rows and the first and last columns, the ring left around
     * SHOP_SLOTS; inner slots with no item stay empty.
     */
    private void fillBorder(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (slot < 9 || slot >= 45 || slot % 9 == 0 || slot % 9 == 8) {
                inventory.setItem(slot, new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
            }
        }
    }

    /**
     * Tags the inventory as this menu's and carries the opener, page and slot-to-ID map from open
     * to the click handler; IDs rather than items are stored, so a click fetches current data.
     */
    private static final class AdminShopHolder implements InventoryHolder {

        private final UUID adminUuid;
        /**
         * Not final because open sets it again once the page has been clamped.
         */
        private int page;
        private final Map<Integer, UUID> shopItemsBySlot = new HashMap<>();

        private AdminShopHolder(UUID adminUuid, int page) {
            this.adminUuid = adminUuid;
            this.page = page;
        }

        private UUID getAdminUuid() {
            return adminUuid;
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
