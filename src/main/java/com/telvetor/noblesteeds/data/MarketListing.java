/*
 * Holds one mount offered for sale: the seller, the horse's identity and rarity, its stat ratings
 * captured at listing time, and a price that can be a money amount, an item-currency price, or
 * both. Every field is final, so changing a listing means building a new instance. The two shorter
 * constructors pass an empty server id to the full one, and the first of them also passes no item
 * price. The storage helpers turn the kind of price into strings for persistence, and formatPrice
 * builds the display text, using an economy hook for money when one is given.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.economy.EconomyHook;
import com.telvetor.noblesteeds.rarity.HorseRarity;

import java.util.UUID;

public final class MarketListing {

    private final UUID listingId;
    private final UUID horseUuid;
    private final UUID sellerUuid;
    private final String sellerName;
    private final String horseName;
    private final String listingServerId;
    private final HorseRarity rarity;
    private final double price;
    private final ItemCurrencyPrice itemCurrencyPrice;
    private final double speedRating;
    private final double jumpRating;
    private final double healthRating;
    private final double overallScore;
    private final long listedAt;

    /**
     * Money-only form: it passes an empty server id and a null item price, so
     * isItemCurrencyPrice() reports false.
     */
    public MarketListing(
        UUID listingId,
        UUID horseUuid,
        UUID sellerUuid,
        String sellerName,
        String horseName,
        HorseRarity rarity,
        double price,
        double speedRating,
        double jumpRating,
        double healthRating,
        double overallScore,
        long listedAt
    ) {
        this(
            listingId,
            horseUuid,
            sellerUuid,
            sellerName,
            horseName,
            "",
            rarity,
            price,
            null,
            speedRating,
            jumpRating,
            healthRating,
            overallScore,
            listedAt
        );
    }

    /**
     * It keeps the given item price but still records an empty server id.
     */
    public MarketListing(
        UUID listingId,
        UUID horseUuid,
        UUID sellerUuid,
        String sellerName,
        String horseName,
        HorseRarity rarity,
        double price,
        ItemCurrencyPrice itemCurrencyPrice,
        double speedRating,
        double jumpRating,
        double healthRating,
        double overallScore,
        long listedAt
    ) {
        this(
            listingId,
            horseUuid,
            sellerUuid,
            sellerName,
            horseName,
            "",
            rarity,
            price,
            itemCurrencyPrice,
            speedRating,
            jumpRating,
            healthRating,
            overallScore,
            listedAt
        );
    }

    public MarketListing(
        UUID listingId,
        UUID horseUuid,
        UUID sellerUuid,
        String sellerName,
        String horseName,
        String listingServerId,
        HorseRarity rarity,
        double price,
        ItemCurrencyPrice itemCurrencyPrice,
        double speedRating,
        double jumpRating,
        double healthRating,
        double overallScore,
        long listedAt
    ) {
        this.listingId = listingId;
        this.horseUuid = horseUuid;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.horseName = horseName;
        // Every constructor ends here, so a null server id is always stored as an empty string and
        // getListingServerId never returns null.
        this.listingServerId = listingServerId == null ? "" : listingServerId;
        this.rarity = rarity;
        this.price = price;
        this.itemCurrencyPrice = itemCurrencyPrice;
        this.speedRating = speedRating;
        this.jumpRating = jumpRating;
        this.healthRating = healthRating;
        this.overallScore = overallScore;
        this.listedAt = listedAt;
    }

    public UUID getListingId() {
        return listingId;
    }

    public UUID getHorseUuid() {
        return horseUuid;
    }

    public UUID getSellerUuid() {
        return sellerUuid;
    }

    public String getSellerName() {
        return sellerName;
    }

    public String getHorseName() {
        return horseName;
    }

    public String getListingServerId() {
        return listingServerId;
    }

    /**
     * The fallback label is used when the name is null, empty or only whitespace. For example, "
     * " gives "Unnamed Horse".
     */
    public String getDisplayName() {
        if (horseName != null && !horseName.trim().isEmpty()) {
            return horseName;
        }
        return "Unnamed Horse";
    }

    public HorseRarity getRarity() {
        return rarity;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Only a strictly positive amount counts as a money price. A listing with an item price and a
     * price of 0.0 therefore shows only its items.
     */
    public boolean hasVaultPrice() {
        return price > 0.0D;
    }

    public boolean isItemCurrencyPrice() {
        return itemCurrencyPrice != null;
    }

    public ItemCurrencyPrice getItemCurrencyPrice() {
        return itemCurrencyPrice;
    }

    /**
     * The result depends only on whether an item price exists. A listing priced in both money and
     * items stores "ITEM", and its money amount is kept in the separate price field.
     */
    public String getPriceTypeStorageValue() {
        return itemCurrencyPrice == null ? "VAULT" : "ITEM";
    }

    public String getItemMaterialStorageValue() {
        return itemCurrencyPrice == null ? "" : itemCurrencyPrice.toStorageValue();
    }

    public int getItemAmountStorageValue() {
        return 0;
    }

    /**
     * With an item price and price 12.5 and no hook, this gives "$12.50 + " followed by the item
     * display text. With price 0 it gives only the item text. A plain money price of 1234.5
     * without a hook gives "$1,234.50".
     */
    public String formatPrice(EconomyHook economyHook) {
        if (itemCurrencyPrice != null) {
            return (hasVaultPrice()
                    ? (economyHook == null ? String.format("$%,.2f", price) : economyHook.format(price)) + " + "
                    : "")
                + itemCurrencyPrice.getDisplayText();
        }
        if (economyHook == null) {
            return String.format("$%,.2f", price);
        }
        return economyHook.format(price);
    }

    public double getSpeedRating() {
        return speedRating;
    }

    public double getJumpRating() {
        return jumpRating;
    }

    public double getHealthRating() {
        return healthRating;
    }

    public double getOverallScore() {
        return overallScore;
    }

    public long getListedAt() {
        return listedAt;
    }
}
