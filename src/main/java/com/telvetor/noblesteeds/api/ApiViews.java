/*
 * Holds the read-only records that the API returns for market listings, shop entries, payouts,
 * stables and lineage. Each view carries both a money amount and an item price string.
 */
package com.telvetor.noblesteeds.api;

import java.util.UUID;

/** Immutable presentation records. */
public final class ApiViews {

    /**
     * The class only groups the nested records, so it is never instantiated.
     */
    private ApiViews() {
    }

    public record Listing(UUID listingId, UUID mountId, UUID seller, String name, double money, String itemPrice, String description) {
    }

    public record ShopEntry(UUID entryId, MountTemplate mount, double money, String itemPrice, boolean enabled) {
    }

    public record Payout(UUID transactionId, UUID seller, String state, double money, String itemPrice, long createdAt,
                         String mailId, String queueId) {
    }

    public record Stable(String name, String world, double x, double y, double z) {
    }

    /**
     * breedingQuality is a boxed Double and may be null when a parent has no value.
     */
    public record Parent(UUID mountId, String name, Double breedingQuality) {
    }

    public record Lineage(Parent mother, Parent father) {
    }
}
