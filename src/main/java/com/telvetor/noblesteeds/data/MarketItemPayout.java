/*
 * Records one market sale paid in item currency: the payout id, the seller and buyer UUIDs and
 * names, the horse name, the item price and a creation timestamp. MarketItemPayoutManager stamps
 * that timestamp with System.currentTimeMillis(). Every field is set once in the constructor and
 * then only read through getters.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;

import java.util.UUID;

public final class MarketItemPayout {
    private final UUID payoutId;
    private final UUID sellerUuid;
    private final String sellerName;
    private final UUID buyerUuid;
    private final String buyerName;
    private final String horseName;
    private final ItemCurrencyPrice itemCurrencyPrice;
    private final long createdAt;

    public MarketItemPayout(UUID payoutId, UUID sellerUuid, String sellerName, UUID buyerUuid, String buyerName,
            String horseName, ItemCurrencyPrice itemCurrencyPrice, long createdAt) {
        this.payoutId = payoutId;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.buyerUuid = buyerUuid;
        this.buyerName = buyerName;
        this.horseName = horseName;
        this.itemCurrencyPrice = itemCurrencyPrice;
        this.createdAt = createdAt;
    }

    public UUID getPayoutId() {
        return payoutId;
    }

    public UUID getSellerUuid() {
        return sellerUuid;
    }

    public String getSellerName() {
        return sellerName;
    }

    public UUID getBuyerUuid() {
        return buyerUuid;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public String getHorseName() {
        return horseName;
    }

    public ItemCurrencyPrice getItemCurrencyPrice() {
        return itemCurrencyPrice;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
