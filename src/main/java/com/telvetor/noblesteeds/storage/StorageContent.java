/*
 * Flattens each stored record type into plain lists of field values, keyed by id where the record
 * has one. Two collections then compare by content through Map, Set and List equals, without
 * relying on equals in the record classes. StorageConversionManager uses these forms to check that
 * data read back from a new backend matches what was written.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.HorseShareEntry;
import com.telvetor.noblesteeds.data.MarketItemPayout;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.shop.ShopItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class StorageContent {

    private StorageContent() {
    }

    /**
     * Each horse becomes its field values in a fixed order, keyed by horse UUID. Map equality
     * ignores iteration order, so two collections match when they hold the same UUIDs with equal
     * field lists, and a later duplicate UUID replaces an earlier one.
     */
    static Map<UUID, List<Object>> horses(Collection<ClaimedHorse> items) {
        Map<UUID, List<Object>> map = new LinkedHashMap<>();
        for (ClaimedHorse h : items) {
            map.put(h.getHorseUuid(), Arrays.asList(h.getOwnerUuid(), h.getOwnerName(), h.getHorseIndex(),
                    h.getHorseName(), h.getMountType(), h.getHorseColor(), h.getHorseStyle(),
                    h.getInventoryData(), h.getRarity(), h.getStableServerId(), h.getWorldName(), h.getX(), h.getY(),
                    h.getZ(), h.getLastWorldName(), h.getLastX(), h.getLastY(), h.getLastZ(), h.getRawSpeed(),
                    h.getRawJump(), h.getRawHealth(), h.getSpeedRating(), h.getJumpRating(), h.getHealthRating(),
                    h.getOverallScore(), h.getBreedingQuality(), h.getClaimedAt(), h.isFavorite(), h.isAlive(),
                    h.isShared(), h.hasStable(), h.isAtStable(), h.isStored()));
        }
        return map;
    }

    /**
     * Built the same way as horses, keyed by listing id.
     */
    static Map<UUID, List<Object>> listings(Collection<MarketListing> items) {
        Map<UUID, List<Object>> map = new LinkedHashMap<>();
        for (MarketListing l : items) {
            map.put(l.getListingId(), Arrays.asList(l.getHorseUuid(), l.getSellerUuid(), l.getSellerName(),
                    l.getHorseName(), l.getRarity(), l.getPrice(), l.getListingServerId(),
                    l.getItemMaterialStorageValue(), l.getSpeedRating(), l.getJumpRating(), l.getHealthRating(),
                    l.getOverallScore(), l.getListedAt()));
        }
        return map;
    }

    static Map<UUID, List<Object>> payouts(Collection<MarketItemPayout> items) {
        Map<UUID, List<Object>> map = new LinkedHashMap<>();
        for (MarketItemPayout p : items) {
            // The item currency price is reduced to its storage value so the comparison uses the
            // persisted form.
            map.put(p.getPayoutId(), Arrays.asList(p.getSellerUuid(), p.getSellerName(), p.getBuyerUuid(),
                    p.getBuyerName(), p.getHorseName(), p.getItemCurrencyPrice().toStorageValue(), p.getCreatedAt()));
        }
        return map;
    }

    /**
     * Shares have no id of their own, so each becomes a three-value list in a set, where
     * duplicates collapse and order does not matter.
     */
    static Set<List<Object>> shares(Collection<HorseShareEntry> items) {
        Set<List<Object>> result = new LinkedHashSet<>();
        for (HorseShareEntry s : items) {
            result.add(Arrays.asList(s.getHorseUuid(), s.getPlayerUuid(), s.getPlayerName()));
        }
        return result;
    }

    /**
     * Shop items go through ShopItemCodec and DataDocumentIO, giving a map of value names to
     * values, the same form used to compare data documents.
     */
    static Map<String, Object> shop(Collection<ShopItem> items) {
        return DataDocumentIO.values(ShopItemCodec.write(items));
    }
}
