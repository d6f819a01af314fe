/*
 * Immutable description of one mount offered in the shop. It holds the mount's type, variant and
 * stat percentages, a price, and an enabled flag. The price is either a plain amount for the
 * economy hook or, when itemCurrencyPrice is non-null, an item-based price that takes precedence
 * over the plain amount. The storage-value getters map that choice to the flat values the storage
 * layer persists. withEnabled returns a modified copy, so ShopManager swaps whole instances to
 * toggle an item instead of mutating it.
 */
package com.telvetor.noblesteeds.shop;

import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.economy.EconomyHook;

import java.util.UUID;

public final class ShopItem {

    private final UUID itemId;
    private final String displayName;
    private final String mountType;
    private final String variantName;
    private final double speedPercent;
    private final double jumpPercent;
    private final double healthPercent;
    private final double breedingQuality;
    private final double price;
    /**
     * Null means the item is sold for the plain price; non-null switches pricing, display and
     * storage to item currency.
     */
    private final ItemCurrencyPrice itemCurrencyPrice;
    private final boolean enabled;
    private final long createdAt;

    public ShopItem(UUID itemId,
                    String displayName,
                    String mountType,
                    String variantName,
                    double speedPercent,
                    double jumpPercent,
                    double healthPercent,
                    double breedingQuality,
                    double price,
                    boolean enabled,
                    long createdAt) {
        // Creates a plain-price item by passing a null item-currency price.
        this(itemId, displayName, mountType, variantName, speedPercent, jumpPercent, healthPercent, breedingQuality, price, null, enabled, createdAt);
    }

    public ShopItem(UUID itemId,
                    String displayName,
                    String mountType,
                    String variantName,
                    double speedPercent,
                    double jumpPercent,
                    double healthPercent,
                    double breedingQuality,
                    double price,
                    ItemCurrencyPrice itemCurrencyPrice,
                    boolean enabled,
                    long createdAt) {
        this.itemId = itemId;
        this.displayName = displayName;
        this.mountType = mountType;
        this.variantName = variantName;
        this.speedPercent = speedPercent;
        this.jumpPercent = jumpPercent;
        this.healthPercent = healthPercent;
        this.breedingQuality = breedingQuality;
        this.price = price;
        this.itemCurrencyPrice = itemCurrencyPrice;
        this.enabled = enabled;
        this.createdAt = createdAt;
    }

    public UUID getItemId() {
        return itemId;
    }

    public String getDisplayName() {
        // A null or whitespace-only name shows a fixed placeholder, while the stored field keeps
        // the raw value for persistence.
        if (displayName == null || displayName.trim().isEmpty()) {
            return "Unnamed Shop Mount";
        }

        return displayName;
    }

    public String getMountType() {
        return mountType;
    }

    public String getVariantName() {
        return variantName;
    }

    public double getSpeedPercent() {
        return speedPercent;
    }

    public double getJumpPercent() {
        return jumpPercent;
    }

    public double getHealthPercent() {
        return healthPercent;
    }

    public double getBreedingQuality() {
        return breedingQuality;
    }

    public double getPrice() {
        return price;
    }

    public boolean isItemCurrencyPrice() {
        return itemCurrencyPrice != null;
    }

    public ItemCurrencyPrice getItemCurrencyPrice() {
        return itemCurrencyPrice;
    }

    /**
     * Storage uses "VAULT" for plain prices and "ITEM" for item-currency prices, matching the null
     * check used by isItemCurrencyPrice.
     */
    public String getPriceTypeStorageValue() {
        return itemCurrencyPrice == null ? "VAULT" : "ITEM";
    }

    public String getItemMaterialStorageValue() {
        // Plain-price items store an empty string here.
        return itemCurrencyPrice == null ? "" : itemCurrencyPrice.toStorageValue();
    }

    public int getItemAmountStorageValue() {
        return 0;
    }

    /**
     * Item currency is checked first, so the plain price is ignored for such items. Without an
     * economy hook the amount is formatted locally, for example 1234.5 becomes "$1,234.50" in an
     * English locale.
     */
    public String formatPrice(EconomyHook economyHook) {
        if (itemCurrencyPrice != null) {
            return itemCurrencyPrice.getDisplayText();
        }

        if (economyHook == null) {
            return String.format("$%,.2f", price);
        }

        return economyHook.format(price);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Copies every other field unchanged, including the id and creation time, so the copy replaces
     * the original under the same map key.
     */
    public ShopItem withEnabled(boolean newEnabled) {
        return new ShopItem(
                itemId,
                displayName,
                mountType,
                variantName,
                speedPercent,
                jumpPercent,
                healthPercent,
                breedingQuality,
                price,
                itemCurrencyPrice,
                newEnabled,
                createdAt
        );
    }
}
