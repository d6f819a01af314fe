/*
 * Tracks item-currency payouts by id in insertion order. load() fills them from the plugin's
 * storage provider, and createPayout and removePayout persist the whole set after a change. When
 * the plugin supplies a payout ledger, the lookups by seller and by id also read from it and
 * prefer its records over local ones with the same id.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MarketItemPayoutManager {
    private final NobleSteedsPlugin plugin;
    private final Map<UUID, MarketItemPayout> payouts = new LinkedHashMap<>();

    public MarketItemPayoutManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        payouts.clear();
        payouts.putAll(plugin.getStorageProvider().loadMarketItemPayouts());
    }

    public void save() {
        plugin.getStorageProvider().saveMarketItemPayouts(payouts.values());
    }

    public MarketItemPayout createPayout(UUID sellerUuid, String sellerName, UUID buyerUuid, String buyerName,
            String horseName, ItemCurrencyPrice itemCurrencyPrice) {
        return createPayout(UUID.randomUUID(), sellerUuid, sellerName, buyerUuid, buyerName, horseName,
                itemCurrencyPrice);
    }

    /**
     * Idempotent by id: if the id already exists, the stored payout is returned unchanged, the new
     * arguments are ignored and nothing is saved.
     */
    public MarketItemPayout createPayout(UUID id, UUID sellerUuid, String sellerName, UUID buyerUuid, String buyerName,
            String horseName, ItemCurrencyPrice itemCurrencyPrice) {
        if (payouts.containsKey(id)) {
            return payouts.get(id);
        }

        MarketItemPayout payout = new MarketItemPayout(
                id,
                sellerUuid,
                sellerName,
                buyerUuid,
                buyerName,
                horseName,
                itemCurrencyPrice,
                System.currentTimeMillis());

        payouts.put(payout.getPayoutId(), payout);
        save();
        return payout;
    }

    /**
     * Returns local payouts for this seller that the ledger does not already contain, then adds
     * whatever ledger.receivePayouts gives for the seller. This way a payout the ledger knows
     * about is taken only from the ledger. A null seller gives an empty list.
     */
    public List<MarketItemPayout> getPayouts(UUID sellerUuid) {
        List<MarketItemPayout> sellerPayouts = new ArrayList<>();

        if (sellerUuid == null) {
            return sellerPayouts;
        }

        for (MarketItemPayout payout : payouts.values()) {
            if (sellerUuid.equals(payout.getSellerUuid())
                    && (plugin.getPayoutLedger() == null
                            || !plugin.getPayoutLedger().contains(payout.getPayoutId()))) {
                sellerPayouts.add(payout);
            }
        }

        if (plugin.getPayoutLedger() != null) {
            sellerPayouts.addAll(plugin.getPayoutLedger().receivePayouts(sellerUuid));
        }

        return sellerPayouts;
    }

    /**
     * Asks the ledger first when it has the id. Otherwise it falls back to the local map, which
     * returns null for an unknown id.
     */
    public MarketItemPayout getPayout(UUID payoutId) {
        if (payoutId == null) {
            return null;
        }

        if (plugin.getPayoutLedger() != null && plugin.getPayoutLedger().contains(payoutId)) {
            return plugin.getPayoutLedger().receivePayout(payoutId);
        }

        return payouts.get(payoutId);
    }

    public void removePayout(UUID payoutId) {
        if (payoutId == null) {
            return;
        }

        if (payouts.remove(payoutId) != null) {
            save();
        }
    }

    /**
     * Returns a copy of the local payouts only. Ledger records are not included.
     */
    public Collection<MarketItemPayout> getAllPayouts() {
        return new ArrayList<>(payouts.values());
    }
}
