/*
 * Tracks horse gift offers in memory and completes them when the receiver accepts. Offers are
 * keyed first by the receiver and then by a random offer id. createOffer snapshots the giver,
 * receiver and horse identity into a PendingMountGive. acceptOffer then re-checks the giver, the
 * horse's current owner, its market listing and the receiver's free slots before the storage
 * manager transfers ownership. removeOffer keeps receivers with no offers out of the map, nothing
 * here is persisted, and clear drops every offer at once.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.util.HorseEntityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Player;

public final class PendingMountGiveManager {

    private final NobleSteedsPlugin plugin;
    /**
     * The outer key is the receiver's UUID and the inner key is the offer id; both levels are
     * concurrent maps, so computeIfAbsent and single removals need no extra locking.
     */
    private final Map<UUID, Map<UUID, PendingMountGive>> pendingGivesByReceiver = new ConcurrentHashMap<>();

    public PendingMountGiveManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null when any argument is null. Offers are never deduplicated, so offering the same
     * horse twice to one receiver gives two entries with different random ids.
     */
    public PendingMountGive createOffer(Player giver, Player receiver, ClaimedHorse horse) {
        if (giver == null || receiver == null || horse == null) {
            return null;
        }

        // Names are captured now, so later messages such as the giver-offline one can still name
        // the giver after they log out.
        PendingMountGive pendingGive = new PendingMountGive(
                UUID.randomUUID(),
                giver.getUniqueId(),
                giver.getName(),
                receiver.getUniqueId(),
                receiver.getName(),
                horse.getHorseUuid(),
                horse.getDisplayName()
        );

        pendingGivesByReceiver.computeIfAbsent(receiver.getUniqueId(), ignored -> new ConcurrentHashMap<>())
                .put(pendingGive.getOfferId(), pendingGive);
        return pendingGive;
    }

    /**
     * Returns a fresh list copied from the receiver's map, so callers can change it without
     * touching the stored offers; a null or unknown receiver gets an empty list.
     */
    public List<PendingMountGive> getOffers(UUID receiverUuid) {
        if (receiverUuid == null) {
            return new ArrayList<>();
        }

        Map<UUID, PendingMountGive> offers = pendingGivesByReceiver.get(receiverUuid);
        if (offers == null || offers.isEmpty()) {
            return new ArrayList<>();
        }

        return new ArrayList<>(offers.values());
    }

    public boolean hasOffers(UUID receiverUuid) {
        return !getOffers(receiverUuid).isEmpty();
    }

    /**
     * Returns false only for a null receiver or offer id. Every other path sends the receiver a
     * message and returns true, so true means the request was handled, not that the horse changed
     * hands.
     */
    public boolean acceptOffer(Player receiver, UUID offerId) {
        if (receiver == null || offerId == null) {
            return false;
        }

        Map<UUID, PendingMountGive> offers = pendingGivesByReceiver.get(receiver.getUniqueId());
        if (offers == null) {
            receiver.sendMessage(plugin.getLanguageManager().getPrefixed(receiver, "horse.receive-no-pending"));
            return true;
        }

        PendingMountGive pendingGive = offers.get(offerId);
        if (pendingGive == null) {
            receiver.sendMessage(plugin.getLanguageManager().getPrefixed(receiver, "horse.receive-no-pending"));
            return true;
        }

        // The giver must be online. Otherwise the offer is dropped and the name saved in the offer
        // is used, because there is no Player object to read it from.
        Player giver = plugin.getServer().getPlayer(pendingGive.getGiverUuid());
        if (giver == null || !giver.isOnline()) {
            removeOffer(receiver.getUniqueId(), offerId);
            receiver.sendMessage(plugin.getLanguageManager().getPrefixed(receiver, "horse.receive-giver-offline")
                    .replace("%player%", pendingGive.getGiverName()));
            return true;
        }

        // Ownership is checked again because the horse may have been released or passed to someone
        // else since the offer was made; a missing horse or a different owner discards the offer.
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(pendingGive.getHorseUuid());
        if (horse == null || !horse.getOwnerUuid().equals(giver.getUniqueId())) {
            removeOffer(receiver.getUniqueId(), offerId);
            receiver.sendMessage(plugin.getLanguageManager().getPrefixed(receiver, "horse.receive-horse-unavailable"));
            return true;
        }

        if (plugin.getMarketManager().isHorseListed(horse.getHorseUuid())) {
            removeOffer(receiver.getUniqueId(), offerId);
            receiver.sendMessage(plugin.getLanguageManager().getPrefixed(receiver, "market.listed-give-blocked")
                    .replace("%horse%", horse.getDisplayName()));
            return true;
        }

        // A result of -1 is taken to mean no free slot under the receiver's claim limit. Unlike
        // the earlier checks, this one keeps the offer, so the receiver can free a slot and accept
        // again.
        if (plugin.getHorseStorageManager().getFirstAvailableHorseIndex(
                receiver.getUniqueId(),
                plugin.getClaimLimit(receiver)
        ) == -1) {
            receiver.sendMessage(plugin.getLanguageManager().getPrefixed(receiver, "horse.give-target-full")
                    .replace("%player%", receiver.getName())
                    .replace("%max%", String.valueOf(plugin.getClaimLimit(receiver))));
            return true;
        }

        // The offer is removed and the horse's shares are cleared before the transfer. If the
        // transfer then returns null, the offer is already gone and only the failure message is
        // sent.
        removeOffer(receiver.getUniqueId(), offerId);
        plugin.getHorseShareManager().clearHorse(horse.getHorseUuid());

        ClaimedHorse transferredHorse = plugin.getHorseStorageManager().transferOwnershipTo(
                horse.getHorseUuid(),
                receiver.getUniqueId(),
                receiver.getName()
        );

        if (transferredHorse == null) {
            receiver.sendMessage(plugin.getLanguageManager().getPrefixed(receiver, "horse.give-failed"));
            return true;
        }

        // The entity is updated only if it is currently loaded; otherwise only the stored
        // ownership changes here.
        AbstractHorse loadedHorse = HorseEntityUtil.findLoadedMount(transferredHorse.getHorseUuid());
        if (loadedHorse != null) {
            loadedHorse.setTamed(true);
            loadedHorse.setOwner(receiver);
        }

        receiver.sendMessage(plugin.getLanguageManager().getPrefixed(receiver, "horse.give-received")
                .replace("%horse%", transferredHorse.getDisplayName())
                .replace("%player%", giver.getName())
                .replace("%slot%", String.valueOf(transferredHorse.getHorseIndex())));
        giver.sendMessage(plugin.getLanguageManager().getPrefixed(giver, "horse.give-success")
                .replace("%horse%", transferredHorse.getDisplayName())
                .replace("%player%", receiver.getName())
                .replace("%slot%", String.valueOf(transferredHorse.getHorseIndex())));
        return true;
    }

    /**
     * Drops the receiver's inner map once it is empty. A receiver with no offers therefore has no
     * entry, and acceptOffer's first null check reports that nothing is pending.
     */
    private void removeOffer(UUID receiverUuid, UUID offerId) {
        if (receiverUuid == null || offerId == null) {
            return;
        }

        Map<UUID, PendingMountGive> offers = pendingGivesByReceiver.get(receiverUuid);
        if (offers == null) {
            return;
        }

        offers.remove(offerId);
        if (offers.isEmpty()) {
            pendingGivesByReceiver.remove(receiverUuid);
        }
    }

    public void clear() {
        pendingGivesByReceiver.clear();
    }

    /**
     * Immutable snapshot of one offer; the private constructor means only the enclosing manager
     * creates instances.
     */
    public static final class PendingMountGive {
        private final UUID offerId;
        private final UUID giverUuid;
        private final String giverName;
        private final UUID receiverUuid;
        private final String receiverName;
        private final UUID horseUuid;
        private final String horseName;

        private PendingMountGive(UUID offerId,
                                 UUID giverUuid,
                                 String giverName,
                                 UUID receiverUuid,
                                 String receiverName,
                                 UUID horseUuid,
                                 String horseName) {
            this.offerId = offerId;
            this.giverUuid = giverUuid;
            this.giverName = giverName;
            this.receiverUuid = receiverUuid;
            this.receiverName = receiverName;
            this.horseUuid = horseUuid;
            this.horseName = horseName;
        }

        public UUID getOfferId() {
            return offerId;
        }

        public UUID getGiverUuid() {
            return giverUuid;
        }

        public String getGiverName() {
            return giverName;
        }

        public UUID getReceiverUuid() {
            return receiverUuid;
        }

        public String getReceiverName() {
            return receiverName;
        }

        public UUID getHorseUuid() {
            return horseUuid;
        }

        public String getHorseName() {
            return horseName;
        }
    }
}
