/*
 * Keeps the shop's catalogue in memory, keyed by item id, and writes it through the plugin's
 * storage provider. load replaces the map with the stored items. Each successful create, remove or
 * enable toggle saves the whole collection at once, so the stored copy always matches memory after
 * a change. Every public accessor and mutator except load and save first checks
 * plugin.isShopFeatureAllowed. When the feature is off, these calls return null, an empty list or
 * false and touch nothing. Stat percentages are clamped through HorseStatEditUtil, and plain
 * prices are clamped to the configured bounds.
 */
package com.telvetor.noblesteeds.shop;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.util.HorseStatEditUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ShopManager {

    private final NobleSteedsPlugin plugin;
    /**
     * LinkedHashMap keeps items in insertion order, so listings stay stable. Replacing an existing
     * key in setEnabled does not move the entry.
     */
    private final Map<UUID, ShopItem> items = new LinkedHashMap<>();

    public ShopManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing first drops items that no longer exist in storage instead of merging them with
        // stale entries.
        items.clear();
        items.putAll(plugin.getStorageProvider().loadShopItems());
    }

    public void save() {
        plugin.getStorageProvider().saveShopItems(items.values());
    }

    public ShopItem createItem(String displayName,
                               String mountType,
                               String variantName,
                               double speedPercent,
                               double jumpPercent,
                               double healthPercent,
                               double breedingQuality,
                               double price) {
        return createItem(displayName, mountType, variantName, speedPercent, jumpPercent, healthPercent, breedingQuality, price, null);
    }

    public ShopItem createItemCurrencyItem(String displayName,
                                           String mountType,
                                           String variantName,
                                           double speedPercent,
                                           double jumpPercent,
                                           double healthPercent,
                                           double breedingQuality,
                                           ItemCurrencyPrice itemCurrencyPrice) {
        // Passes 0 as the plain price; the private overload stores 0 for any item-currency item
        // anyway.
        return createItem(displayName, mountType, variantName, speedPercent, jumpPercent, healthPercent, breedingQuality, 0.0D, itemCurrencyPrice);
    }

    private ShopItem createItem(String displayName,
                                String mountType,
                                String variantName,
                                double speedPercent,
                                double jumpPercent,
                                double healthPercent,
                                double breedingQuality,
                                double price,
                                ItemCurrencyPrice itemCurrencyPrice) {
        // Returns null without generating an id or saving, so callers must handle null even for
        // valid input.
        if (!plugin.isShopFeatureAllowed()) {
            return null;
        }

        ShopItem item = new ShopItem(
                UUID.randomUUID(),
                displayName,
                mountType,
                variantName,
                clampPercent(speedPercent),
                clampPercent(jumpPercent),
                clampPercent(healthPercent),
                clampPercent(breedingQuality),
                itemCurrencyPrice == null ? clampPrice(price) : 0.0D,
                itemCurrencyPrice,
                true,
                System.currentTimeMillis()
        );

        // A freshly generated random id makes a collision with an existing key practically
        // impossible, so this adds rather than overwrites.
        items.put(item.getItemId(), item);
        save();
        return item;
    }

    public ShopItem getItem(UUID itemId) {
        if (!plugin.isShopFeatureAllowed()) {
            return null;
        }

        if (itemId == null) {
            return null;
        }

        return items.get(itemId);
    }

    public Collection<ShopItem> getItems() {
        if (!plugin.isShopFeatureAllowed()) {
            return new ArrayList<ShopItem>();
        }

        // Returns a copy, so callers can sort or remove from the list without changing the
        // catalogue or hitting concurrent modification while items change.
        return new ArrayList<ShopItem>(items.values());
    }

    public Collection<ShopItem> getEnabledItems() {
        Collection<ShopItem> enabledItems = new ArrayList<ShopItem>();

        if (!plugin.isShopFeatureAllowed()) {
            return enabledItems;
        }

        for (ShopItem item : items.values()) {
            if (item.isEnabled()) {
                enabledItems.add(item);
            }
        }

        return enabledItems;
    }

    /**
     * Saves only when an entry was actually removed, so unknown ids cause no write.
     */
    public boolean removeItem(UUID itemId) {
        if (!plugin.isShopFeatureAllowed()) {
            return false;
        }

        if (itemId == null) {
            return false;
        }

        ShopItem removed = items.remove(itemId);

        if (removed != null) {
            save();
            return true;
        }

        return false;
    }

    public boolean setEnabled(UUID itemId, boolean enabled) {
        if (!plugin.isShopFeatureAllowed()) {
            return false;
        }

        // getItem repeats the feature check and also handles a null id, returning null in both
        // cases.
        ShopItem item = getItem(itemId);

        if (item == null) {
            return false;
        }

        // ShopItem is immutable, so toggling stores a new instance under the same id.
        items.put(item.getItemId(), item.withEnabled(enabled));
        save();
        return true;
    }

    private double clampPercent(double value) {
        return HorseStatEditUtil.clampPercent(value);
    }

    private double clampPrice(double value) {
        double minPrice = plugin.getConfig().getDouble("shop.min-price", 1.0D);
        double maxPrice = plugin.getConfig().getDouble("shop.max-price", 100000000.0D);

        // An inverted config range is collapsed onto the minimum. For example, min 10 and max 5
        // make every price 10.
        if (maxPrice < minPrice) {
            maxPrice = minPrice;
        }

        // With the defaults, a price of 0 becomes 1 and 2e8 becomes 100,000,000.
        return Math.max(minPrice, Math.min(maxPrice, value));
    }
}
