/*
 * Keeps the active market listings in memory, keyed by listing id, and loads them from or saves
 * them to the plugin's storage provider. Most methods first check isMarketFeatureAllowed() and do
 * nothing, or return null or an empty result, when the market is disabled. Each change writes the
 * whole collection back through save(). Expiry is checked on read: getListing, getListings and
 * getListingForHorse remove listings older than the configured number of hours. An expired horse
 * is respawned for its owner and that owner's stored mounts are compacted. Creating and removing
 * listings also updates mount records, the auto-stable state and the seller's stored mounts.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.util.MarketMountEntityUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class MarketManager {

    private final NobleSteedsPlugin plugin;
    /**
     * Insertion order means scans return the earliest listing first. Replacing an existing key
     * with put, as updateHorseName does, keeps the entry's position.
     */
    private final Map<UUID, MarketListing> listings = new LinkedHashMap<UUID, MarketListing>();

    public MarketManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The map is cleared before the feature check, so a disabled market leaves no stale listings
     * in memory. Purging right after loading expires listings that ran out while the server was
     * down and saves the result.
     */
    public void load() {
        listings.clear();
        if (!plugin.isMarketFeatureAllowed()) {
            return;
        }
        listings.putAll(plugin.getStorageProvider().loadMarketListings());
        purgeExpiredListings();
    }

    public void save() {
        if (!plugin.isMarketFeatureAllowed()) {
            return;
        }
        plugin.getStorageProvider().saveMarketListings(listings.values());
    }

    public MarketListing createListing(Player seller, ClaimedHorse horse, double price) {
        return createListing(seller, horse, price, null);
    }

    /**
     * Passes a money price of 0.0, so hasVaultPrice() is false and the listing shows only its item
     * price.
     */
    public MarketListing createItemCurrencyListing(
        Player seller,
        ClaimedHorse horse,
        ItemCurrencyPrice itemCurrencyPrice
    ) {
        return createListing(seller, horse, 0.0D, itemCurrencyPrice);
    }

    /**
     * The horse's name, rarity and ratings are copied now. Later changes to the horse do not reach
     * the listing, except for the name through updateHorseName. The current time becomes listedAt,
     * which starts the expiry clock.
     */
    public MarketListing createListing(
        Player seller,
        ClaimedHorse horse,
        double price,
        ItemCurrencyPrice itemCurrencyPrice
    ) {
        if (!plugin.isMarketFeatureAllowed()) {
            return null;
        }
        MarketListing listing = new MarketListing(
            UUID.randomUUID(),
            horse.getHorseUuid(),
            seller.getUniqueId(),
            seller.getName(),
            horse.getHorseName(),
            plugin.getServerId(),
            horse.getRarity(),
            price,
            itemCurrencyPrice,
            horse.getSpeedRating(),
            horse.getJumpRating(),
            horse.getHealthRating(),
            horse.getOverallScore(),
            System.currentTimeMillis()
        );

        // The listing is stored and saved before the auto-stable entry is cleared and the seller's
        // mounts are compacted.
        listings.put(listing.getListingId(), listing);
        plugin.getMountRecords().event(horse.getHorseUuid(), "LISTED " + listing.getListingId());
        save();
        plugin.getAutoStableManager().clear(horse.getHorseUuid());
        plugin.getHorseStorageManager().compactOwnerMounts(seller.getUniqueId());

        return listing;
    }

    /**
     * An expired listing is removed (with the horse returned and the map saved) and reported as
     * missing, so callers never receive an expired listing here.
     */
    public MarketListing getListing(UUID listingId) {
        if (!plugin.isMarketFeatureAllowed()) {
            return null;
        }
        MarketListing listing = listings.get(listingId);
        if (listing == null) {
            return null;
        }
        if (isExpired(listing)) {
            expireListing(listing);
            return null;
        }
        return listing;
    }

    /**
     * Returns a fresh copy. Callers can iterate or modify it without affecting the managed map,
     * and they do not see later changes.
     */
    public Collection<MarketListing> getListings() {
        if (!plugin.isMarketFeatureAllowed()) {
            return new ArrayList<MarketListing>();
        }
        purgeExpiredListings();
        return new ArrayList<MarketListing>(listings.values());
    }

    public boolean isHorseListed(UUID horseUuid) {
        return plugin.isMarketFeatureAllowed() && getListingForHorse(horseUuid) != null;
    }

    /**
     * Linear scan after a purge; the first match in insertion order wins.
     */
    public MarketListing getListingForHorse(UUID horseUuid) {
        if (!plugin.isMarketFeatureAllowed()) {
            return null;
        }
        if (horseUuid == null) {
            return null;
        }

        purgeExpiredListings();
        for (MarketListing listing : listings.values()) {
            if (listing.getHorseUuid().equals(horseUuid)) {
                return listing;
            }
        }
        return null;
    }

    /**
     * save() runs even when the id was unknown. The mount-record description and the seller's
     * mount compaction are handled only when a listing was actually removed.
     */
    public void removeListing(UUID listingId) {
        if (!plugin.isMarketFeatureAllowed()) {
            return;
        }
        MarketListing removedListing = listings.remove(listingId);
        save();
        if (removedListing != null) {
            plugin.getMountRecords().description(listingId, "");
            plugin.getHorseStorageManager().compactOwnerMounts(removedListing.getSellerUuid());
        }
    }

    /**
     * Matching listings are rebuilt with the same id and listedAt, so a rename does not restart
     * the expiry clock. Saving happens only if at least one listing matched.
     */
    public void updateHorseName(UUID horseUuid, String horseName) {
        if (!plugin.isMarketFeatureAllowed()) {
            return;
        }
        boolean changed = false;

        for (MarketListing listing : new ArrayList<MarketListing>(listings.values())) {
            if (!listing.getHorseUuid().equals(horseUuid)) {
                continue;
            }

            MarketListing updatedListing = new MarketListing(
                listing.getListingId(),
                listing.getHorseUuid(),
                listing.getSellerUuid(),
                listing.getSellerName(),
                horseName,
                listing.getListingServerId(),
                listing.getRarity(),
                listing.getPrice(),
                listing.getItemCurrencyPrice(),
                listing.getSpeedRating(),
                listing.getJumpRating(),
                listing.getHealthRating(),
                listing.getOverallScore(),
                listing.getListedAt()
            );

            listings.put(updatedListing.getListingId(), updatedListing);
            changed = true;
        }

        if (changed) {
            save();
        }
    }

    /**
     * An expiration of 0 turns expiry off. The loop works on a copy because
     * expireListingWithoutSave removes entries from the map, and it saves once after all removals.
     */
    public void purgeExpiredListings() {
        if (!plugin.isMarketFeatureAllowed()) {
            return;
        }
        long expirationMillis = getExpirationMillis();
        if (expirationMillis <= 0L || listings.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (MarketListing listing : new ArrayList<MarketListing>(listings.values())) {
            if (!isExpired(listing, expirationMillis)) {
                continue;
            }
            expireListingWithoutSave(listing);
            changed = true;
        }

        if (changed) {
            save();
        }
    }

    public boolean isExpired(MarketListing listing) {
        return isExpired(listing, getExpirationMillis());
    }

    /**
     * A listedAt of 0 or less never expires. The boundary is inclusive: with a one-hour limit
     * (3,600,000 ms), a listing made at time T is expired at T + 3,600,000.
     */
    private boolean isExpired(MarketListing listing, long expirationMillis) {
        if (listing == null || expirationMillis <= 0L) {
            return false;
        }
        long listedAt = listing.getListedAt();
        if (listedAt <= 0L) {
            return false;
        }
        return System.currentTimeMillis() - listedAt >= expirationMillis;
    }

    /**
     * Converts hours to milliseconds: 1.5 hours gives 5,400,000. A tiny positive value whose
     * rounded result would be 0 is clamped to 1 ms, so it does not read as "expiry off".
     */
    private long getExpirationMillis() {
        double expirationHours = plugin.getConfig().getDouble("market.listing-expiration-hours", 0.0D);
        if (expirationHours <= 0.0D) {
            return 0L;
        }
        return Math.max(1L, Math.round(expirationHours * 60.0D * 60.0D * 1000.0D));
    }

    private void expireListing(MarketListing listing) {
        if (listing == null) {
            return;
        }
        expireListingWithoutSave(listing);
        save();
    }

    /**
     * If the claimed horse is still known, it is respawned and its current owner's mounts are
     * compacted. Otherwise the seller recorded on the listing is compacted.
     */
    private void expireListingWithoutSave(MarketListing listing) {
        if (listing == null) {
            return;
        }
        listings.remove(listing.getListingId());

        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(listing.getHorseUuid());
        if (horse != null) {
            MarketMountEntityUtil.respawnReturnedListing(plugin, horse);
            plugin.getHorseStorageManager().compactOwnerMounts(horse.getOwnerUuid());
        } else {
            plugin.getHorseStorageManager().compactOwnerMounts(listing.getSellerUuid());
        }
        plugin.getLogger().info(
            "Expired market listing for " + listing.getDisplayName()
                + " from seller " + listing.getSellerName() + "."
        );
    }
}
