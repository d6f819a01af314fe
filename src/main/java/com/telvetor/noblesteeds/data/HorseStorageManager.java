/*
 * Keeps the in-memory record of every claimed mount, keyed by the mount's entity UUID, and writes
 * the whole set through the plugin's storage provider. Each change builds a new ClaimedHorse from
 * the old one and puts it back under its UUID. Most mutators then call compactOwnerMounts, which
 * renumbers that owner's active mounts 1..n, picks one favorite and saves. Stored mounts keep a
 * record but stay out of the numbering and out of index lookups. The async store and restore paths
 * hold a per-horse operation through HorseEntityUtil, return to the main thread through the
 * scheduler, and check the record again before touching entities.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.api.MountTemplate;
import com.telvetor.noblesteeds.api.internal.NobleSteedsService;
import com.telvetor.noblesteeds.rarity.HorseRarity;
import com.telvetor.noblesteeds.rarity.HorseStatsSnapshot;
import com.telvetor.noblesteeds.util.BreedingQualityUtil;
import com.telvetor.noblesteeds.util.ColorUtil;
import com.telvetor.noblesteeds.util.HorseEntityUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Owns the map of claim records and is the only place in this class where records are replaced;
 * other plugin managers (records log, sharing, auto-stable, market) are told about moves and
 * clears from here.
 */
public final class HorseStorageManager {

    /**
     * Used for config values, per-owner limits and the sibling managers this class keeps in step.
     */
    private final NobleSteedsPlugin plugin;
    /**
     * Keyed by the current entity UUID of each mount, active and stored alike; replaceHorseEntity
     * re-keys an entry when the entity changes. Insertion order decides which owner name
     * getClaimedHorseOwners reports first.
     */
    private final Map<UUID, ClaimedHorse> claimedHorses = new LinkedHashMap<>();

    /**
     * The map starts empty; nothing is read until load is called.
     */
    public HorseStorageManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Replaces every in-memory record with what the storage provider returns, then renumbers all
     * owners so stored data with gaps or several favorites is brought back to the compact form.
     */
    public void load() {
        // Clearing first means records removed from storage do not survive a reload.
        claimedHorses.clear();
        claimedHorses.putAll(plugin.getStorageProvider().loadHorses());
        // Saves again only if renumbering changed something, so a clean load does not write.
        compactAllOwners();
    }

    /**
     * Writes the full set of records, active and stored, in one call; there is no per-record save.
     */
    public void save() {
        plugin.getStorageProvider().saveHorses(claimedHorses.values());
        // Only the internal service implementation of the public API is told that records were
        // saved; any other implementation is left alone.
        if (plugin.getPublicApi() instanceof NobleSteedsService service) service.recordsSaved();
    }

    /**
     * Builds a claim from a reward template instead of a live snapshot. With stored true the
     * record goes straight to storage with index 0 and needs free storage space; otherwise it
     * needs a free active slot. Returns the existing record when the identity is already claimed,
     * and null when the limit is full.
     */
    public ClaimedHorse createRewardMount(UUID identity, UUID owner, MountTemplate template, AbstractHorse entity, boolean stored) {
        // Stored records never take an active index, so 0 is used and no slot search is done.
        int index = stored ? 0 : getFirstAvailableHorseIndex(owner, plugin.getClaimLimit(owner));
        // The limit checks run before the duplicate check, so a full owner gets null even for an
        // identity that is already claimed.
        if ((!stored && index == -1) || (stored && getStoredHorseCount(owner) >= plugin.getStorageLimit(owner))) return null;
        if (claimedHorses.containsKey(identity)) return claimedHorses.get(identity);
        // Template stats are percentages; rewardRaw turns each into a raw attribute value inside
        // the configured range.
        double speed = rewardRaw("speed", template.speed(), 0.1125, 0.3375);
        double jump = rewardRaw("jump", template.jump(), 0.4, 1.0);
        double health = rewardRaw("health", template.health(), 15.0, 30.0);
        double sw = plugin.getConfig().getDouble("rarity.weights.speed", 40.0);
        double jw = plugin.getConfig().getDouble("rarity.weights.jump", 35.0);
        double hw = plugin.getConfig().getDouble("rarity.weights.health", 25.0);
        // Weighted mean of the three percentages. With speed 80, jump 60, health 40 and weights
        // 40, 35 and 25: (3200 + 2100 + 1000) / 100 = 63. Math.max(1, ...) keeps the divisor at
        // least 1 when the weights sum to less.
        double score = (template.speed() * sw + template.jump() * jw + template.health() * hw) / Math.max(1, sw + jw + hw);
        Location location = entity == null ? null : entity.getLocation();
        // Without an entity the record is keyed by the reward identity; with one, by the entity's
        // own UUID.
        UUID uuid = entity == null ? identity : entity.getUniqueId();
        // No entity means no world, so the record has an empty world name; restoreHorseAsync
        // treats a blank last world as a virtually stored mount.
        String world = location == null ? "" : location.getWorld().getName();
        ClaimedHorse horse = new ClaimedHorse(uuid, owner, owner.toString(), index, template.name(), template.type(), template.variant(), "NONE", entity == null ? "" : HorseEntityUtil.captureInventoryData(entity), world, location == null ? 0 : location.getX(), location == null ? 0 : location.getY(), location == null ? 0 : location.getZ(), speed, jump, health, template.speed(), template.jump(), template.health(), score, template.breedingQuality() == null ? 0 : template.breedingQuality(), plugin.getRarityCalculator().rarityForRatings(template.speed(), template.jump(), template.health()), System.currentTimeMillis(), false, true, false, false, false, stored);
        if (entity != null) {
            // Moves the records history from the reward identity to the entity UUID so later
            // events land on the same key.
            plugin.getMountRecords().move(identity, uuid);
            HorseEntityUtil.tagClaimedMount(plugin, entity, horse);
            HorseEntityUtil.applySavedMountName(entity, horse);
        }
        claimedHorses.put(uuid, horse);
        // Renumbering may replace the record just put, so the method returns the map's current
        // value rather than the local one.
        compactOwnerMounts(owner);
        plugin.getMountRecords().event(uuid, "REWARD_GRANTED");
        return claimedHorses.get(uuid);
    }

    /**
     * Maps a 0..100 percent into the configured min..max for a stat, falling back to the given
     * defaults. For speed at 50 percent with the defaults: 0.1125 + 0.225 * 0.5 = 0.225.
     * Math.max(0, ...) makes an inverted range give the minimum; the percent itself is not
     * clamped.
     */
    private double rewardRaw(String stat, double percent, double minimum, double maximum) {
        double min = plugin.getConfig().getDouble("rarity.stat-ranges." + stat + ".min", minimum);
        double max = plugin.getConfig().getDouble("rarity.stat-ranges." + stat + ".max", maximum);
        return min + Math.max(0, max - min) * percent / 100.0;
    }

    /**
     * Claims a live mount for an owner given by UUID and name, for callers without a Player.
     * Returns null on null owner, mount or snapshot, or when the owner has no free slot under the
     * claim limit.
     */
    public ClaimedHorse claimHorseForOwner(UUID ownerUuid, String ownerName, AbstractHorse horse, HorseStatsSnapshot snapshot, String horseName) {
        if (ownerUuid == null || horse == null || snapshot == null) {
            return null;
        }

        // Renumbering first closes gaps so the free-slot search sees the current numbering.
        compactOwnerMounts(ownerUuid);

        int horseIndex = getFirstAvailableHorseIndex(ownerUuid, plugin.getClaimLimit(ownerUuid));
        if (horseIndex == -1) {
            return null;
        }

        Location location = horse.getLocation();
        String finalOwnerName = ownerName;

        // A blank or missing owner name is recorded as the UUID string.
        if (finalOwnerName == null || finalOwnerName.trim().isEmpty()) {
            finalOwnerName = ownerUuid.toString();
        }
        String finalHorseName = horseName;

        if (finalHorseName == null || finalHorseName.trim().isEmpty()) {
            finalHorseName = getHorseName(horse);
        }
        // When the location has no world the name falls back to "world".
        String worldName = location.getWorld() == null ? "world" : location.getWorld().getName();

        // The first active mount of an owner starts as favorite; renumbering still decides the
        // final favorite.
        boolean shouldBeFavorite = getClaimedHorseCount(ownerUuid) == 0;

        // Raw stats, ratings, score and rarity come from the snapshot; breeding quality comes from
        // BreedingQualityUtil.getOrGenerate. The trailing flags set alive true and shared, stable,
        // at-stable and stored false.
        ClaimedHorse claimedHorse = new ClaimedHorse(horse.getUniqueId(), ownerUuid, finalOwnerName, horseIndex, finalHorseName, HorseEntityUtil.getMountType(horse), HorseEntityUtil.getColorName(horse), HorseEntityUtil.getStyleName(horse), HorseEntityUtil.captureInventoryData(horse), worldName, location.getX(), location.getY(), location.getZ(), snapshot.getRawSpeed(), snapshot.getRawJump(), snapshot.getRawHealth(), snapshot.getSpeedRating(), snapshot.getJumpRating(), snapshot.getHealthRating(), snapshot.getOverallScore(), BreedingQualityUtil.getOrGenerate(plugin, horse), snapshot.getRarity(), System.currentTimeMillis(), shouldBeFavorite, true, false, false, false, false);

        claimedHorses.put(horse.getUniqueId(), claimedHorse);
        plugin.getMountRecords().event(horse.getUniqueId(), "CLAIMED " + claimedHorse.getOwnerUuid());
        // Tags the entity and applies the saved name after the record is in the map, so both
        // reflect the stored record.
        HorseEntityUtil.tagClaimedMount(plugin, horse, claimedHorse);
        HorseEntityUtil.applySavedMountName(horse, claimedHorse);
        compactOwnerMounts(ownerUuid);
        // The renumbered record is returned, since index and favorite may differ from the one
        // built above.
        return claimedHorses.get(horse.getUniqueId());
    }

    /**
     * Claims a live mount for an online player at the lowest free slot under that player's claim
     * limit, or returns null when all slots are taken.
     */
    public ClaimedHorse claimHorse(Player owner, AbstractHorse horse, HorseStatsSnapshot snapshot) {
        compactOwnerMounts(owner.getUniqueId());

        int horseIndex = getFirstAvailableHorseIndex(owner.getUniqueId(), plugin.getClaimLimit(owner));

        if (horseIndex == -1) {
            return null;
        }

        return claimHorse(owner, horse, snapshot, horseIndex, getHorseName(horse));
    }

    /**
     * Same record as claimHorseForOwner, but the index is taken as passed without a free-slot
     * check, and the owner name always comes from the player. A blank name falls back to the
     * entity's name.
     */
    public ClaimedHorse claimHorse(Player owner, AbstractHorse horse, HorseStatsSnapshot snapshot, int horseIndex, String horseName) {
        Location location = horse.getLocation();
        String finalHorseName = horseName;

        if (finalHorseName == null || finalHorseName.trim().isEmpty()) {
            finalHorseName = getHorseName(horse);
        }
        String worldName = location.getWorld() == null ? "world" : location.getWorld().getName();

        boolean shouldBeFavorite = getClaimedHorseCount(owner.getUniqueId()) == 0;

        ClaimedHorse claimedHorse = new ClaimedHorse(horse.getUniqueId(), owner.getUniqueId(), owner.getName(), horseIndex, finalHorseName, HorseEntityUtil.getMountType(horse), HorseEntityUtil.getColorName(horse), HorseEntityUtil.getStyleName(horse), HorseEntityUtil.captureInventoryData(horse), worldName, location.getX(), location.getY(), location.getZ(), snapshot.getRawSpeed(), snapshot.getRawJump(), snapshot.getRawHealth(), snapshot.getSpeedRating(), snapshot.getJumpRating(), snapshot.getHealthRating(), snapshot.getOverallScore(), BreedingQualityUtil.getOrGenerate(plugin, horse), snapshot.getRarity(), System.currentTimeMillis(), shouldBeFavorite, true, false, false, false, false);

        claimedHorses.put(horse.getUniqueId(), claimedHorse);
        plugin.getMountRecords().event(horse.getUniqueId(), "CLAIMED " + claimedHorse.getOwnerUuid());
        HorseEntityUtil.tagClaimedMount(plugin, horse, claimedHorse);
        HorseEntityUtil.applySavedMountName(horse, claimedHorse);
        compactOwnerMounts(owner.getUniqueId());
        return claimedHorses.get(horse.getUniqueId());
    }

    /**
     * Rebuilds an existing claim from a new snapshot while keeping its name, index, breeding
     * quality, claim time and flags. Returns null when the mount is not claimed. The given player
     * is written as owner.
     */
    public ClaimedHorse refreshHorseSnapshot(Player owner, AbstractHorse horse, HorseStatsSnapshot snapshot) {
        ClaimedHorse existingHorse = claimedHorses.get(horse.getUniqueId());

        if (existingHorse == null) {
            return null;
        }

        Location location = horse.getLocation();
        String horseName = existingHorse.getHorseName();
        // Reapplies the saved name to the entity so the record's name, not the entity's current
        // one, stays in force.
        HorseEntityUtil.applySavedMountName(horse, existingHorse);
        String worldName = location.getWorld() == null ? "world" : location.getWorld().getName();
        // A mount with a stable keeps its stable world and position; otherwise the current
        // position becomes the home position. The last-seen position is always the current one.
        ClaimedHorse refreshedHorse = new ClaimedHorse(horse.getUniqueId(), owner.getUniqueId(), owner.getName(), existingHorse.getHorseIndex(), horseName, HorseEntityUtil.getMountType(horse), HorseEntityUtil.getColorName(horse), HorseEntityUtil.getStyleName(horse), HorseEntityUtil.captureInventoryData(horse), existingHorse.hasStable() ? existingHorse.getWorldName() : worldName, existingHorse.getStableServerId(), existingHorse.hasStable() ? existingHorse.getX() : location.getX(), existingHorse.hasStable() ? existingHorse.getY() : location.getY(), existingHorse.hasStable() ? existingHorse.getZ() : location.getZ(), worldName, location.getX(), location.getY(), location.getZ(), snapshot.getRawSpeed(), snapshot.getRawJump(), snapshot.getRawHealth(), snapshot.getSpeedRating(), snapshot.getJumpRating(), snapshot.getHealthRating(), snapshot.getOverallScore(), existingHorse.getBreedingQuality(), snapshot.getRarity(), existingHorse.getClaimedAt(), existingHorse.isFavorite(), existingHorse.isAlive(), existingHorse.isShared(), existingHorse.hasStable(), existingHorse.isAtStable(), existingHorse.isStored());
        claimedHorses.put(horse.getUniqueId(), refreshedHorse);
        compactOwnerMounts(owner.getUniqueId());
        return claimedHorses.get(horse.getUniqueId());
    }

    /**
     * Walks every loaded mount in every world, refreshes each claimed and non-stored one from its
     * live entity, and saves once at the end, even if nothing matched.
     */
    public void refreshLoadedMountSnapshots() {
        for (World world : Bukkit.getWorlds()) {
            for (AbstractHorse mount : world.getEntitiesByClass(AbstractHorse.class)) {
                ClaimedHorse existingHorse = claimedHorses.get(mount.getUniqueId());
                // Stored mounts are skipped because their record, not a leftover entity, holds
                // their state.
                if (existingHorse == null || existingHorse.isStored()) continue;
                refreshLoadedMountSnapshot(existingHorse, mount);
            }
        }
        save();
    }

    /**
     * Refreshes a single mount from its entity and saves. Unlike the bulk paths it does not skip
     * stored records. Returns null for a null or unclaimed mount.
     */
    public ClaimedHorse refreshMountSnapshot(AbstractHorse mount) {
        if (mount == null) return null;
        ClaimedHorse existingHorse = claimedHorses.get(mount.getUniqueId());
        if (existingHorse == null) return null;
        ClaimedHorse refreshedHorse = refreshLoadedMountSnapshot(existingHorse, mount);
        save();
        return refreshedHorse;
    }

    /**
     * Shared by the refresh and store paths: recomputes stats through the rarity calculator, keeps
     * identity, owner, index, name, breeding quality and flags, and re-tags the entity. It does
     * not save or renumber, so callers must do that.
     */
    private ClaimedHorse refreshLoadedMountSnapshot(ClaimedHorse existingHorse, AbstractHorse mount) {
        HorseEntityUtil.applySavedMountName(mount, existingHorse);
        Location location = mount.getLocation();
        // If the entity has no world, the previous last-seen world name is kept while the
        // coordinates still come from the entity.
        String lastWorldName = location.getWorld() == null ? existingHorse.getLastWorldName() : location.getWorld().getName();
        double lastX = location.getX();
        double lastY = location.getY();
        double lastZ = location.getZ();
        // The home position follows the mount only when it has no stable; a stable position is
        // never overwritten by a refresh.
        String worldName = existingHorse.hasStable() ? existingHorse.getWorldName() : lastWorldName;
        double x = existingHorse.hasStable() ? existingHorse.getX() : lastX;
        double y = existingHorse.hasStable() ? existingHorse.getY() : lastY;
        double z = existingHorse.hasStable() ? existingHorse.getZ() : lastZ;
        // Stats are recalculated from the entity itself here, not taken from a caller's snapshot.
        HorseStatsSnapshot snapshot = plugin.getRarityCalculator().calculate(mount);
        ClaimedHorse refreshedHorse = new ClaimedHorse(mount.getUniqueId(), existingHorse.getOwnerUuid(), existingHorse.getOwnerName(), existingHorse.getHorseIndex(), existingHorse.getHorseName(), HorseEntityUtil.getMountType(mount), HorseEntityUtil.getColorName(mount), HorseEntityUtil.getStyleName(mount), HorseEntityUtil.captureInventoryData(mount), worldName, existingHorse.getStableServerId(), x, y, z, lastWorldName, lastX, lastY, lastZ, snapshot.getRawSpeed(), snapshot.getRawJump(), snapshot.getRawHealth(), snapshot.getSpeedRating(), snapshot.getJumpRating(), snapshot.getHealthRating(), snapshot.getOverallScore(), existingHorse.getBreedingQuality(), snapshot.getRarity(), existingHorse.getClaimedAt(), existingHorse.isFavorite(), existingHorse.isAlive(), existingHorse.isShared(), existingHorse.hasStable(), existingHorse.isAtStable(), existingHorse.isStored());
        claimedHorses.put(refreshedHorse.getHorseUuid(), refreshedHorse);
        HorseEntityUtil.tagClaimedMount(plugin, mount, refreshedHorse);
        return refreshedHorse;
    }

    /**
     * Refreshes claimed, non-stored mounts among the given entities, ignoring anything that is not
     * an AbstractHorse. A null iterable does nothing.
     */
    public void refreshMountSnapshots(Iterable<? extends Entity> entities) {
        if (entities == null) {
            return;
        }

        boolean changed = false;
        for (Entity entity : entities) {
            if (!(entity instanceof AbstractHorse mount)) {
                continue;
            }

            ClaimedHorse existingHorse = claimedHorses.get(mount.getUniqueId());
            if (existingHorse == null || existingHorse.isStored()) {
                continue;
            }

            refreshLoadedMountSnapshot(existingHorse, mount);
            changed = true;
        }

        // Saves only when at least one mount was refreshed, so unrelated entity batches cost no
        // write.
        if (changed) {
            save();
        }
    }

    /**
     * True for stored records as well as active ones.
     */
    public boolean isClaimed(UUID horseUuid) {
        return claimedHorses.containsKey(horseUuid);
    }

    /**
     * False when the mount has no claim record.
     */
    public boolean isOwnedBy(UUID horseUuid, UUID ownerUuid) {
        ClaimedHorse claimedHorse = claimedHorses.get(horseUuid);

        if (claimedHorse == null) {
            return false;
        }

        return claimedHorse.getOwnerUuid().equals(ownerUuid);
    }

    public ClaimedHorse getClaimedHorse(UUID horseUuid) {
        return claimedHorses.get(horseUuid);
    }

    /**
     * Linear scan over all records. Stored records are skipped, so a stored mount can't be reached
     * by its old index even though the record still holds it.
     */
    public ClaimedHorse getHorseByOwnerAndIndex(UUID ownerUuid, int horseIndex) {
        for (ClaimedHorse claimedHorse : claimedHorses.values()) {
            if (claimedHorse.isStored()) continue;
            if (claimedHorse.getOwnerUuid().equals(ownerUuid) && claimedHorse.getHorseIndex() == horseIndex) {
                return claimedHorse;
            }
        }

        return null;
    }

    /**
     * Resolves a player-typed identifier: a number is tried as an index first, then the text is
     * matched against display names. A numeric identifier with no mount at that index falls
     * through to name matching, so a mount named "3" can still be found.
     */
    public ClaimedHorse getHorseByOwnerAndIdentifier(UUID ownerUuid, String identifier) {
        if (identifier == null || identifier.trim().isEmpty()) {
            return null;
        }

        // A parse failure is not an error; it just means the identifier is a name.
        try {
            int horseIndex = Integer.parseInt(identifier.trim());
            ClaimedHorse horse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);
            if (horse != null) {
                return horse;
            }
        } catch (NumberFormatException ignored) {
        }

        // Both sides go through the same normalization, so case and surrounding spaces do not
        // matter.
        String normalizedInput = normalizeName(identifier);

        // Only active mounts are searched, in the sorted order of getHorsesForOwner, so with
        // duplicate names the first in that order wins.
        for (ClaimedHorse claimedHorse : getHorsesForOwner(ownerUuid)) {
            if (normalizeName(claimedHorse.getDisplayName()).equals(normalizedInput)) {
                return claimedHorse;
            }
        }

        return null;
    }

    /**
     * Runs the name through ColorUtil.color and then ColorUtil.strip, then trims and lowercases
     * it; a null result becomes the empty string so callers can compare without null checks.
     */
    private String normalizeName(String name) {
        String stripped = ColorUtil.strip(ColorUtil.color(name));

        if (stripped == null) {
            return "";
        }

        return stripped.trim().toLowerCase();
    }

    /**
     * Returns the lowest index from 1 to maxSlots that no active mount of the owner uses, or -1
     * when all are taken or maxSlots is below 1. With active indices 1, 2 and 4 and maxSlots 5 the
     * result is 3. Each step rescans the map, so cost grows with slots times records.
     */
    public int getFirstAvailableHorseIndex(UUID ownerUuid, int maxSlots) {
        for (int index = 1; index <= maxSlots; index++) {
            if (getHorseByOwnerAndIndex(ownerUuid, index) == null) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Counts active mounts only; stored records are left out.
     */
    public int getClaimedHorseCount(UUID ownerUuid) {
        int count = 0;

        for (ClaimedHorse claimedHorse : claimedHorses.values()) {
            if (claimedHorse.isStored()) continue;
            if (claimedHorse.getOwnerUuid().equals(ownerUuid)) {
                count++;
            }
        }

        return count;
    }

    /**
     * Highest active index, or 0 when the owner is null or has no active mounts.
     */
    public int getHighestHorseIndex(UUID ownerUuid) {
        int highestIndex = 0;

        if (ownerUuid == null) {
            return highestIndex;
        }

        for (ClaimedHorse claimedHorse : claimedHorses.values()) {
            if (claimedHorse.getOwnerUuid().equals(ownerUuid) && !claimedHorse.isStored()) {
                highestIndex = Math.max(highestIndex, claimedHorse.getHorseIndex());
            }
        }

        return highestIndex;
    }

    /**
     * Counts stored records only, the figure compared against the storage limit.
     */
    public int getStoredHorseCount(UUID ownerUuid) {
        int count = 0;

        for (ClaimedHorse claimedHorse : claimedHorses.values()) {
            if (claimedHorse.getOwnerUuid().equals(ownerUuid) && claimedHorse.isStored()) {
                count++;
            }
        }

        return count;
    }

    /**
     * First favorite, non-stored and non-listed mount in sorted order, or null. Renumbering keeps
     * at most one favorite per owner, so in practice this is that one.
     */
    public ClaimedHorse getFavoriteHorse(UUID ownerUuid) {
        for (ClaimedHorse claimedHorse : getHorsesForOwner(ownerUuid)) {
            if (claimedHorse.isFavorite() && !claimedHorse.isStored() && !isMarketListed(claimedHorse.getHorseUuid())) {
                return claimedHorse;
            }
        }

        return null;
    }

    /**
     * Makes the mount at the given index the owner's favorite and clears the flag on the owner's
     * other active mounts. Renumbering then moves it to index 1: choosing index 3 turns the old 1
     * and 2 into 2 and 3.
     */
    public void setFavoriteHorse(UUID ownerUuid, int horseIndex) {
        ClaimedHorse selectedHorse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);

        // A missing or market-listed mount changes nothing, but the owner is still renumbered and
        // saved.
        if (selectedHorse == null || isMarketListed(selectedHorse.getHorseUuid())) {
            compactOwnerMounts(ownerUuid);
            return;
        }

        // Iterates a copy of the values so the map can be written during the loop.
        for (ClaimedHorse horse : new ArrayList<>(claimedHorses.values())) {
            if (horse.getOwnerUuid().equals(ownerUuid) && !horse.isStored()) {
                boolean favorite = horse.getHorseUuid().equals(selectedHorse.getHorseUuid());
                claimedHorses.put(horse.getHorseUuid(), copyWithState(horse, favorite, horse.isAlive(), horse.isShared(), horse.hasStable(), horse.isAtStable()));
            }
        }

        // Renumbering also saves.
        compactOwnerMounts(ownerUuid);
    }

    /**
     * Sets a new name on the mount at the index, as given. Listed mounts can't be renamed and give
     * null.
     */
    public ClaimedHorse renameHorse(UUID ownerUuid, int horseIndex, String newName) {
        ClaimedHorse horse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);

        if (horse == null || isMarketListed(horse.getHorseUuid())) {
            return null;
        }

        ClaimedHorse renamedHorse = new ClaimedHorse(horse.getHorseUuid(), horse.getOwnerUuid(), horse.getOwnerName(), horse.getHorseIndex(), newName, horse.getMountType(), horse.getHorseColor(), horse.getHorseStyle(), horse.getInventoryData(), horse.getWorldName(), horse.getStableServerId(), horse.getX(), horse.getY(), horse.getZ(), horse.getLastWorldName(), horse.getLastX(), horse.getLastY(), horse.getLastZ(), horse.getRawSpeed(), horse.getRawJump(), horse.getRawHealth(), horse.getSpeedRating(), horse.getJumpRating(), horse.getHealthRating(), horse.getOverallScore(), horse.getBreedingQuality(), horse.getRarity(), horse.getClaimedAt(), horse.isFavorite(), horse.isAlive(), horse.isShared(), horse.hasStable(), horse.isAtStable(), horse.isStored());
        plugin.getMountRecords().event(horse.getHorseUuid(), "RENAMED " + newName);
        claimedHorses.put(renamedHorse.getHorseUuid(), renamedHorse);
        // Index and favorite do not change, so this saves directly without renumbering.
        save();
        return renamedHorse;
    }

    /**
     * Overwrites stats from percentages and returns the new record, or null when the mount is not
     * claimed. Blank type, color or style keep the current value. Rarity is taken from the config
     * tiers, not from the rarity calculator.
     */
    public ClaimedHorse updateHorseProperties(UUID horseUuid, String mountType, String horseColor, String horseStyle, double speedPercent, double jumpPercent, double healthPercent, double breedingQuality) {
        ClaimedHorse horse = claimedHorses.get(horseUuid);

        if (horse == null) {
            return null;
        }

        // Raw values are rebuilt from the clamped percentages over the same configured ranges
        // rewardRaw uses.
        double rawSpeed = rawFromPercent(speedPercent, plugin.getConfig().getDouble("rarity.stat-ranges.speed.min", 0.1125), plugin.getConfig().getDouble("rarity.stat-ranges.speed.max", 0.3375));
        double rawJump = rawFromPercent(jumpPercent, plugin.getConfig().getDouble("rarity.stat-ranges.jump.min", 0.4), plugin.getConfig().getDouble("rarity.stat-ranges.jump.max", 1.0));
        double rawHealth = rawFromPercent(healthPercent, plugin.getConfig().getDouble("rarity.stat-ranges.health.min", 15.0), plugin.getConfig().getDouble("rarity.stat-ranges.health.max", 30.0));

        // Ratings are the percentages clamped to 0..100, so 150 is stored as 100.
        double speedRating = clampPercent(speedPercent);
        double jumpRating = clampPercent(jumpPercent);
        double healthRating = clampPercent(healthPercent);

        double speedWeight = plugin.getConfig().getDouble("rarity.weights.speed", 40.0);
        double jumpWeight = plugin.getConfig().getDouble("rarity.weights.jump", 35.0);
        double healthWeight = plugin.getConfig().getDouble("rarity.weights.health", 25.0);
        double totalWeight = Math.max(1.0, speedWeight + jumpWeight + healthWeight);

        // Same weighted mean as in createRewardMount, over the clamped ratings. With ratings 100,
        // 0 and 0 and the default weights the score is 4000 / 100 = 40.
        double overallScore = ((speedRating * speedWeight) + (jumpRating * jumpWeight) + (healthRating * healthWeight)) / totalWeight;

        HorseRarity rarity = resolveRarity(overallScore);

        // Breeding quality is clamped to 0..100 like the ratings; location, flags and claim time
        // are kept.
        ClaimedHorse updatedHorse = new ClaimedHorse(horse.getHorseUuid(), horse.getOwnerUuid(), horse.getOwnerName(), horse.getHorseIndex(), horse.getHorseName(), mountType == null || mountType.trim().isEmpty() ? horse.getMountType() : mountType, horseColor == null || horseColor.trim().isEmpty() ? horse.getHorseColor() : horseColor, horseStyle == null || horseStyle.trim().isEmpty() ? horse.getHorseStyle() : horseStyle, horse.getInventoryData(), horse.getWorldName(), horse.getStableServerId(), horse.getX(), horse.getY(), horse.getZ(), horse.getLastWorldName(), horse.getLastX(), horse.getLastY(), horse.getLastZ(), rawSpeed, rawJump, rawHealth, speedRating, jumpRating, healthRating, overallScore, clampPercent(breedingQuality), rarity, horse.getClaimedAt(), horse.isFavorite(), horse.isAlive(), horse.isShared(), horse.hasStable(), horse.isAtStable(), horse.isStored());

        claimedHorses.put(updatedHorse.getHorseUuid(), updatedHorse);
        compactOwnerMounts(updatedHorse.getOwnerUuid());
        return claimedHorses.get(updatedHorse.getHorseUuid());
    }

    /**
     * Clamps the percent and maps it into min..max; an empty or inverted range gives min. For
     * health at 50 percent with the defaults: 15 + 15 * 0.5 = 22.5; at 150 percent it clamps to
     * 100 and gives 30.
     */
    private double rawFromPercent(double percent, double min, double max) {
        double safePercent = clampPercent(percent);

        if (max <= min) {
            return min;
        }

        return min + ((max - min) * (safePercent / 100.0));
    }

    /**
     * Limits a value to the closed range 0..100.
     */
    private double clampPercent(double value) {
        return Math.max(0.0, Math.min(100.0, value));
    }

    /**
     * Picks the last rarity, in enum declaration order, whose configured min-score the score
     * reaches. A tier with no configured threshold defaults to 0.0 and so matches every score.
     * With thresholds 0, 50 and 80 in order, a score of 63 ends on the tier at 50.
     */
    private HorseRarity resolveRarity(double score) {
        HorseRarity selected = HorseRarity.COMMON;

        // Later tiers overwrite earlier matches, so the result depends on declaration order being
        // from lowest to highest threshold.
        for (HorseRarity rarity : HorseRarity.values()) {
            double minScore = plugin.getConfig().getDouble("rarity.tiers." + rarity.getConfigKey() + ".min-score", 0.0);
            if (score >= minScore) {
                selected = rarity;
            }
        }

        return selected;
    }

    /**
     * Moves the claim at the index onto a new entity, keeping stats, name, index and claim time.
     * The record is re-keyed to the new UUID, marked alive, not at stable and not stored. Returns
     * null when either side is missing.
     */
    public ClaimedHorse replaceHorseEntity(UUID ownerUuid, int horseIndex, AbstractHorse revivedHorse) {
        ClaimedHorse oldHorse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);

        if (oldHorse == null || revivedHorse == null) {
            return null;
        }

        Location location = revivedHorse.getLocation();
        // As in the refresh path, the old last world is kept when the new entity has no world.
        String lastWorldName = location.getWorld() == null ? oldHorse.getLastWorldName() : location.getWorld().getName();
        double lastX = location.getX();
        double lastY = location.getY();
        double lastZ = location.getZ();
        // A stable home position survives the swap; without a stable, home follows the new entity.
        String worldName = oldHorse.hasStable() ? oldHorse.getWorldName() : lastWorldName;
        double x = oldHorse.hasStable() ? oldHorse.getX() : lastX;
        double y = oldHorse.hasStable() ? oldHorse.getY() : lastY;
        double z = oldHorse.hasStable() ? oldHorse.getZ() : lastZ;

        ClaimedHorse newHorse = new ClaimedHorse(revivedHorse.getUniqueId(), oldHorse.getOwnerUuid(), oldHorse.getOwnerName(), oldHorse.getHorseIndex(), oldHorse.getHorseName(), HorseEntityUtil.getMountType(revivedHorse), HorseEntityUtil.getColorName(revivedHorse), HorseEntityUtil.getStyleName(revivedHorse), HorseEntityUtil.captureInventoryData(revivedHorse), worldName, oldHorse.getStableServerId(), x, y, z, lastWorldName, lastX, lastY, lastZ, oldHorse.getRawSpeed(), oldHorse.getRawJump(), oldHorse.getRawHealth(), oldHorse.getSpeedRating(), oldHorse.getJumpRating(), oldHorse.getHealthRating(), oldHorse.getOverallScore(), oldHorse.getBreedingQuality(), oldHorse.getRarity(), oldHorse.getClaimedAt(), oldHorse.isFavorite(), true, oldHorse.isShared(), oldHorse.hasStable(), false, false);
        UUID oldHorseUuid = oldHorse.getHorseUuid();
        UUID newHorseUuid = newHorse.getHorseUuid();
        // Removing the old key before putting the new one keeps one record per mount; the re-keyed
        // entry moves to the end of the map's insertion order.
        claimedHorses.remove(oldHorseUuid);
        claimedHorses.put(newHorseUuid, newHorse);
        HorseEntityUtil.tagClaimedMount(plugin, revivedHorse, newHorse);
        // The records log, share manager and auto-stable manager are all moved to the new UUID so
        // their per-mount state follows the record.
        plugin.getMountRecords().move(oldHorseUuid, newHorseUuid);
        plugin.getMountRecords().event(newHorseUuid, "ENTITY_REPLACED " + oldHorseUuid);
        plugin.getHorseShareManager().moveHorseUuid(oldHorseUuid, newHorseUuid);
        plugin.getAutoStableManager().moveMountUuid(oldHorseUuid, newHorseUuid);
        // Saves directly without renumbering, since the index and favorite are copied unchanged.
        save();
        return claimedHorses.get(newHorseUuid);
    }

    /**
     * Sets only the alive flag on the mount at the index, then renumbers and saves.
     */
    public ClaimedHorse setAlive(UUID ownerUuid, int horseIndex, boolean alive) {
        ClaimedHorse horse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);

        if (horse == null) {
            return null;
        }

        ClaimedHorse updatedHorse = copyWithState(horse, horse.isFavorite(), alive, horse.isShared(), horse.hasStable(), horse.isAtStable());
        claimedHorses.put(updatedHorse.getHorseUuid(), updatedHorse);
        compactOwnerMounts(ownerUuid);
        return claimedHorses.get(updatedHorse.getHorseUuid());
    }

    /**
     * Same as setAlive, but the record is found by UUID, so stored records can be updated too.
     */
    public ClaimedHorse setAliveByHorseUuid(UUID horseUuid, boolean alive) {
        ClaimedHorse horse = claimedHorses.get(horseUuid);

        if (horse == null) {
            return null;
        }

        ClaimedHorse updatedHorse = copyWithState(horse, horse.isFavorite(), alive, horse.isShared(), horse.hasStable(), horse.isAtStable());
        claimedHorses.put(updatedHorse.getHorseUuid(), updatedHorse);
        compactOwnerMounts(updatedHorse.getOwnerUuid());
        return claimedHorses.get(updatedHorse.getHorseUuid());
    }

    /**
     * Sets the stable flag. Clearing it also clears at-stable; setting it keeps the current
     * at-stable value.
     */
    public ClaimedHorse setStable(UUID ownerUuid, int horseIndex, boolean hasStable) {
        ClaimedHorse horse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);

        if (horse == null) {
            return null;
        }

        ClaimedHorse updatedHorse = copyWithState(horse, horse.isFavorite(), horse.isAlive(), horse.isShared(), hasStable, hasStable && horse.isAtStable());
        claimedHorses.put(updatedHorse.getHorseUuid(), updatedHorse);
        compactOwnerMounts(ownerUuid);
        return claimedHorses.get(updatedHorse.getHorseUuid());
    }

    /**
     * Records the given location as the stable home, on this server, and marks the mount as having
     * a stable but not yet at it. A null location or one without a world gives null.
     */
    public ClaimedHorse setStableLocation(UUID ownerUuid, int horseIndex, Location location) {
        ClaimedHorse horse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);

        if (horse == null || location == null || location.getWorld() == null) {
            return null;
        }

        ClaimedHorse updatedHorse = new ClaimedHorse(horse.getHorseUuid(), horse.getOwnerUuid(), horse.getOwnerName(), horse.getHorseIndex(), horse.getHorseName(), horse.getMountType(), horse.getHorseColor(), horse.getHorseStyle(), horse.getInventoryData(), location.getWorld().getName(), plugin.getServerId(), location.getX(), location.getY(), location.getZ(), horse.getLastWorldName(), horse.getLastX(), horse.getLastY(), horse.getLastZ(), horse.getRawSpeed(), horse.getRawJump(), horse.getRawHealth(), horse.getSpeedRating(), horse.getJumpRating(), horse.getHealthRating(), horse.getOverallScore(), horse.getBreedingQuality(), horse.getRarity(), horse.getClaimedAt(), horse.isFavorite(), horse.isAlive(), horse.isShared(), true, false, horse.isStored());
        claimedHorses.put(updatedHorse.getHorseUuid(), updatedHorse);
        compactOwnerMounts(ownerUuid);
        return claimedHorses.get(updatedHorse.getHorseUuid());
    }

    /**
     * Sets at-stable as passed, without changing the stable flag itself.
     */
    public ClaimedHorse setAtStable(UUID ownerUuid, int horseIndex, boolean atStable) {
        ClaimedHorse horse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);

        if (horse == null) {
            return null;
        }

        ClaimedHorse updatedHorse = copyWithState(horse, horse.isFavorite(), horse.isAlive(), horse.isShared(), horse.hasStable(), atStable);
        claimedHorses.put(updatedHorse.getHorseUuid(), updatedHorse);
        compactOwnerMounts(ownerUuid);
        return claimedHorses.get(updatedHorse.getHorseUuid());
    }

    /**
     * Sets the shared flag on the mount at the index, then renumbers and saves.
     */
    public ClaimedHorse setShared(UUID ownerUuid, int horseIndex, boolean shared) {
        ClaimedHorse horse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);

        if (horse == null) {
            return null;
        }

        ClaimedHorse updatedHorse = copyWithState(horse, horse.isFavorite(), horse.isAlive(), shared, horse.hasStable(), horse.isAtStable());
        claimedHorses.put(updatedHorse.getHorseUuid(), updatedHorse);
        compactOwnerMounts(ownerUuid);
        return claimedHorses.get(updatedHorse.getHorseUuid());
    }

    /**
     * Reads the current flag and hands the inverse to setShared, which looks the mount up again.
     */
    public ClaimedHorse toggleShared(UUID ownerUuid, int horseIndex) {
        ClaimedHorse horse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);

        if (horse == null) {
            return null;
        }

        return setShared(ownerUuid, horseIndex, !horse.isShared());
    }

    /**
     * Stores a mount on the calling thread: the saved chunk is loaded, the live entity is found,
     * its final state is refreshed into the record and the entity is removed. Listed or relocating
     * mounts, and mounts whose entity is missing or dead, give null and stay active.
     */
    public ClaimedHorse storeHorse(UUID ownerUuid, int horseIndex) {
        ClaimedHorse horse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);
        if (horse == null || isMarketListed(horse.getHorseUuid()) || HorseEntityUtil.isRelocating(horse.getHorseUuid())) {
            return null;
        }

        // The chunk must be loaded so findLoadedMountInSavedChunk can see the entity.
        HorseEntityUtil.loadSavedChunk(horse);
        AbstractHorse loadedMount = HorseEntityUtil.findLoadedMountInSavedChunk(plugin, horse);
        if (loadedMount == null || loadedMount.isDead()) {
            return null;
        }

        // Refreshing before removal captures the latest stats, inventory and position into the
        // record.
        horse = refreshLoadedMountSnapshot(horse, loadedMount);
        // Riders are ejected before the entity is removed.
        loadedMount.eject();
        loadedMount.remove();
        return storeHorseRecord(horse);
    }

    /**
     * Stores a mount that is currently listed on the market, for the GUI; this is the only store
     * path that requires a listing. The record is stored without a stats refresh, and a missing
     * entity does not stop the store. Completes with null on any failed check.
     */
    public CompletableFuture<ClaimedHorse> storeListedHorseFromGui(UUID ownerUuid, UUID horseUuid) {
        ClaimedHorse horse = getClaimedHorse(horseUuid);
        // tryBeginOperation is the last condition, so the per-horse operation is taken only when
        // every other check passes; an early return never leaves it held.
        if (horse == null || horse.isStored() || !horse.isAlive() || !horse.getOwnerUuid().equals(ownerUuid) || !isMarketListed(horseUuid) || getStoredHorseCount(ownerUuid) >= plugin.getStorageLimit(ownerUuid) || !HorseEntityUtil.tryBeginOperation(horseUuid)) return CompletableFuture.completedFuture(null);

        CompletableFuture<ClaimedHorse> result = new CompletableFuture<>();
        // The returned future is the one after whenComplete, so the operation is ended once the
        // result completes, whether with a value, null or an error.
        CompletableFuture<ClaimedHorse> completed = result.whenComplete((ignored, error) -> HorseEntityUtil.endOperation(horseUuid));
        // A chunk that fails to load becomes a failed future, so the same error branch handles it;
        // the callback is scheduled with runTask so the checks and entity work run on the main
        // thread.
        HorseEntityUtil.loadSavedChunkAsync(plugin, horse).thenCompose(loaded -> Boolean.TRUE.equals(loaded) ? HorseEntityUtil.findLoadedMountAsync(plugin, horse, true) : CompletableFuture.failedFuture(new IllegalStateException("Listed mount chunk unavailable"))).whenComplete((entity, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            ClaimedHorse latest = getClaimedHorse(horseUuid);
            // Everything is checked again on the main thread because the record, listing,
            // ownership or storage count may have changed while the chunk loaded.
            if (error != null || latest == null || latest.isStored() || !latest.isAlive() || (entity != null && entity.isDead()) || !latest.getOwnerUuid().equals(ownerUuid) || !isMarketListed(horseUuid) || getStoredHorseCount(ownerUuid) >= plugin.getStorageLimit(ownerUuid)) {
                result.complete(null);
                return;
            }
            // When an entity was found it is ejected and removed before the record is marked
            // stored, so the mount does not exist twice.
            if (entity != null) { entity.eject(); entity.remove(); }
            result.complete(storeHorseRecord(latest));
        }));
        return completed;
    }

    /**
     * Async form of storeHorse for active, non-listed mounts. It looks the entity up without
     * loading the chunk first and completes with null when the entity is missing, dead or invalid,
     * or when any check fails again.
     */
    public CompletableFuture<ClaimedHorse> storeHorseAsync(UUID ownerUuid, int horseIndex) {
        CompletableFuture<ClaimedHorse> result = new CompletableFuture<>();
        ClaimedHorse horse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);
        // Rejected before the operation is taken, so no operation is left open.
        if (horse == null || isMarketListed(horse.getHorseUuid())) { result.complete(null); return result; }
        // A second store or restore already running for the same mount makes this complete with
        // null.
        if (!HorseEntityUtil.tryBeginOperation(horse.getHorseUuid())) { result.complete(null); return result; }
        // Ends the operation whenever the result completes, by any route.
        CompletableFuture<ClaimedHorse> completed = result.whenComplete((ignored, error) -> HorseEntityUtil.endOperation(horse.getHorseUuid()));
        // The lookup callback is moved to the main thread before the record or entity is touched.
        HorseEntityUtil.findLoadedMountAsync(plugin, horse, true).whenComplete((loadedMount, throwable) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            ClaimedHorse latestHorse = getClaimedHorse(horse.getHorseUuid());
            // The storage limit and market listing are checked again here, since they can change
            // during the lookup.
            if (throwable != null || loadedMount == null || loadedMount.isDead() || !loadedMount.isValid() || latestHorse == null || latestHorse.isStored() || getStoredHorseCount(ownerUuid) >= plugin.getStorageLimit(ownerUuid) || isMarketListed(latestHorse.getHorseUuid()) || !latestHorse.getOwnerUuid().equals(ownerUuid)) { result.complete(null); return; }
            // The latest record, not the one read at call time, is refreshed and then stored.
            ClaimedHorse refreshedHorse = refreshLoadedMountSnapshot(latestHorse, loadedMount);
            loadedMount.eject(); loadedMount.remove(); result.complete(storeHorseRecord(refreshedHorse));
        }));
        return completed;
    }

    /**
     * Stores only the record of the mount at the index, without touching any entity; callers must
     * deal with the entity themselves. Null when there is no active mount at that index.
     */
    public ClaimedHorse storeHorseRecord(UUID ownerUuid, int horseIndex) {
        ClaimedHorse horse = getHorseByOwnerAndIndex(ownerUuid, horseIndex);
        if (horse == null) return null;
        return storeHorseRecord(horse);
    }

    /**
     * Shared final step of every store path: logs the event, clears the records assignment,
     * auto-stable and share state, marks the record stored and renumbers the owner's remaining
     * active mounts.
     */
    private ClaimedHorse storeHorseRecord(ClaimedHorse horse) {
        UUID ownerUuid = horse.getOwnerUuid();
        plugin.getMountRecords().event(horse.getHorseUuid(), "STORED");
        plugin.getMountRecords().clearAssignment(horse.getHorseUuid());
        plugin.getAutoStableManager().clear(horse.getHorseUuid());
        plugin.getHorseShareManager().clearHorse(horse.getHorseUuid());
        // Storing also drops favorite, at-stable and shared. The old index stays in the record but
        // is ignored while stored.
        ClaimedHorse storedHorse = copyWithStored(horse, true, false, false);
        claimedHorses.put(storedHorse.getHorseUuid(), storedHorse);
        // Renumbering closes the gap left by the stored mount: storing index 2 of 1, 2, 3 turns 3
        // into 2.
        compactOwnerMounts(ownerUuid);
        return claimedHorses.get(storedHorse.getHorseUuid());
    }

    /**
     * Moves a stored record back to active at the lowest free slot, not favorite, without spawning
     * anything. Null when the mount is not stored, belongs to someone else or the owner has no
     * free slot.
     */
    public ClaimedHorse restoreHorse(UUID ownerUuid, UUID horseUuid) {
        ClaimedHorse horse = claimedHorses.get(horseUuid);
        if (horse == null || !horse.getOwnerUuid().equals(ownerUuid) || !horse.isStored()) return null;
        int freeIndex = getFirstAvailableHorseIndex(ownerUuid, plugin.getClaimLimit(ownerUuid));
        if (freeIndex == -1) return null;
        // Shared is cleared again and at-stable forced false as the record becomes active.
        ClaimedHorse restoredHorse = copyWithIndexAndStored(horse, freeIndex, false, false);
        plugin.getMountRecords().event(horseUuid, "RESTORED");
        claimedHorses.put(restoredHorse.getHorseUuid(), restoredHorse);
        // Renumbering may make the restored mount favorite if no other non-listed active mount
        // holds that role.
        compactOwnerMounts(ownerUuid);
        return claimedHorses.get(restoredHorse.getHorseUuid());
    }

    /**
     * Withdraws a stored mount for an online player and spawns it at the player's position when
     * the call was made. It loads the source and target chunks, removes any leftover entity,
     * restores the record, spawns and re-keys the record to the new entity. Each failure completes
     * with null and leaves the mount stored.
     */
    public CompletableFuture<ClaimedHorse> restoreHorseAsync(Player player, UUID horseUuid) {
        ClaimedHorse horse = getClaimedHorse(horseUuid);
        // As in the other async paths, the operation is taken only after the other checks pass.
        if (horse == null || !horse.isStored() || !horse.isAlive() || !horse.getOwnerUuid().equals(player.getUniqueId()) || isMarketListed(horseUuid) || !HorseEntityUtil.tryBeginOperation(horseUuid)) return CompletableFuture.completedFuture(null);
        CompletableFuture<ClaimedHorse> result = new CompletableFuture<>();
        // The target is copied now, so later player movement does not change where the mount
        // appears.
        Location target = player.getLocation().clone();
        // A mount with no recorded last world has no chunk to load; this stage then succeeds only
        // when the reward manager reports it as virtually stored.
        CompletableFuture<Boolean> source = horse.getLastWorldName().isBlank() ? CompletableFuture.completedFuture(plugin.getMountRewardManager() != null && plugin.getMountRewardManager().isVirtualStored(horseUuid)) : HorseEntityUtil.loadSavedChunkAsync(plugin, horse);
        // The target chunk is loaded only after the source stage succeeded; otherwise the chain
        // carries false into the callback.
        source.thenCompose(loaded -> Boolean.TRUE.equals(loaded) ? HorseEntityUtil.loadChunkAsync(plugin, target) : CompletableFuture.completedFuture(false)).whenComplete((loaded, error) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            try {
                ClaimedHorse latest = getClaimedHorse(horseUuid);
                // On the main thread the record, permission, market state and free slot are all
                // checked again, since any may have changed while chunks loaded.
                if (error != null || !Boolean.TRUE.equals(loaded) || !player.isOnline() || latest == null || !latest.isStored() || !latest.isAlive() || isMarketListed(horseUuid) || !latest.getOwnerUuid().equals(player.getUniqueId()) || !player.hasPermission("noblesteeds.storage.withdraw") || getFirstAvailableHorseIndex(player.getUniqueId(), plugin.getClaimLimit(player)) == -1) { result.complete(null); return; }
                // The leftover-entity lookup is passed true only when a last world is recorded.
                HorseEntityUtil.findLoadedMountAsync(plugin, latest, !latest.getLastWorldName().isBlank()).whenComplete((old, findError) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    try {
                        ClaimedHorse current = getClaimedHorse(horseUuid);
                        // The checks are repeated once more after the second async step, for the
                        // same reason.
                        if (findError != null || !player.isOnline() || current == null || !current.isStored() || !current.getOwnerUuid().equals(player.getUniqueId()) || isMarketListed(horseUuid) || !player.hasPermission("noblesteeds.storage.withdraw") || getFirstAvailableHorseIndex(player.getUniqueId(), plugin.getClaimLimit(player)) == -1) { result.complete(null); return; }
                        // A leftover entity of the stored mount is removed before spawning, so
                        // only one copy exists.
                        if (old != null) { old.eject(); old.remove(); }
                        ClaimedHorse active = restoreHorse(player.getUniqueId(), horseUuid);
                        if (active == null) { result.complete(null); return; }
                        // Spawns from the active record at the captured target.
                        AbstractHorse spawned = HorseEntityUtil.spawnSavedMount(player, active, target);
                        // If spawning fails the record is stored again at its current active
                        // index, which undoes the restore.
                        if (spawned == null) { storeHorseRecord(player.getUniqueId(), active.getHorseIndex()); result.complete(null); return; }
                        // Re-keys the record to the spawned entity's UUID and moves the related
                        // managers' state with it.
                        ClaimedHorse saved = replaceHorseEntity(player.getUniqueId(), active.getHorseIndex(), spawned);
                        // If re-keying fails the spawned entity is removed and the record stored
                        // again, so no unclaimed copy is left behind.
                        if (saved == null) { spawned.remove(); storeHorseRecord(player.getUniqueId(), active.getHorseIndex()); }
                        result.complete(saved);
                    } catch (RuntimeException innerFailure) {
                        result.completeExceptionally(innerFailure);
                    }
                }));
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        }));
        // The operation is ended once the result completes; the caller receives this derived
        // future.
        return result.whenComplete((ignored, error) -> HorseEntityUtil.endOperation(horseUuid));
    }

    /**
     * Removes the claim and clears related state; returns the removed record, or null if the mount
     * was not claimed.
     */
    public ClaimedHorse unclaimHorse(UUID horseUuid) {
        ClaimedHorse removedHorse = claimedHorses.remove(horseUuid);
        if (removedHorse != null) {
            plugin.getMountRecords().clearAssignment(horseUuid);
            plugin.getMountRecords().event(horseUuid, "RELEASED");
            // With a released-mount cleanup manager the mount is handed to it; without one,
            // vanilla ownership is cleared at once on the loaded entity.
            if (plugin.getReleasedMountCleanupManager() != null) plugin.getReleasedMountCleanupManager().markReleased(horseUuid);
            else clearVanillaOwnership(horseUuid);
            plugin.getHorseShareManager().clearHorse(horseUuid);
            plugin.getAutoStableManager().clear(horseUuid);
            // Renumbering already saves; the save after it writes again.
            compactOwnerMounts(removedHorse.getOwnerUuid());
            save();
        }
        return removedHorse;
    }

    /**
     * Clears the vanilla owner of a loaded mount while keeping it tamed. Does nothing if the UUID
     * is null or the mount is not loaded.
     */
    private void clearVanillaOwnership(UUID horseUuid) {
        if (horseUuid == null) return;
        AbstractHorse loadedMount = HorseEntityUtil.findLoadedMount(horseUuid);
        if (loadedMount == null) return;

        loadedMount.setOwner(null);
        loadedMount.setTamed(true);
    }

    /**
     * Active mounts of the owner in display order: non-listed before listed, favorite first, then
     * by index and claim time. Returns a new list the caller may change.
     */
    public List<ClaimedHorse> getHorsesForOwner(UUID ownerUuid) {
        List<ClaimedHorse> ownedHorses = new ArrayList<>();

        for (ClaimedHorse claimedHorse : claimedHorses.values()) {
            if (claimedHorse.isStored()) continue;
            if (claimedHorse.getOwnerUuid().equals(ownerUuid)) {
                ownedHorses.add(claimedHorse);
            }
        }

        ownedHorses.sort(activeMountComparator());
        return ownedHorses;
    }

    /**
     * Stored mounts of the owner, non-listed first and then oldest claim first.
     */
    public List<ClaimedHorse> getStoredHorsesForOwner(UUID ownerUuid) {
        List<ClaimedHorse> storedHorses = new ArrayList<>();
        for (ClaimedHorse claimedHorse : claimedHorses.values()) {
            if (claimedHorse.getOwnerUuid().equals(ownerUuid) && claimedHorse.isStored()) storedHorses.add(claimedHorse);
        }
        storedHorses.sort(storedMountComparator());
        return storedHorses;
    }

    /**
     * Returns the map's live values view, not a copy, so it reflects later changes made by this
     * manager.
     */
    public Collection<ClaimedHorse> getAllClaimedHorses() {
        return claimedHorses.values();
    }

    /**
     * One entry per owner with the name from that owner's first record in map order, active or
     * stored.
     */
    public Map<UUID, String> getClaimedHorseOwners() {
        Map<UUID, String> owners = new LinkedHashMap<>();

        for (ClaimedHorse claimedHorse : claimedHorses.values()) {
            owners.putIfAbsent(claimedHorse.getOwnerUuid(), claimedHorse.getOwnerName());
        }

        return owners;
    }

    /**
     * Hands the online player's UUID and name to transferOwnershipTo.
     */
    public ClaimedHorse transferOwnership(UUID horseUuid, Player newOwner) {
        return transferOwnershipTo(horseUuid, newOwner.getUniqueId(), newOwner.getName());
    }

    /**
     * Gives a mount to another owner at that owner's lowest free slot. Returns null when the mount
     * is unclaimed, the new owner is null or the new owner has no free slot.
     */
    public ClaimedHorse transferOwnershipTo(UUID horseUuid, UUID newOwnerUuid, String newOwnerName) {
        ClaimedHorse existingHorse = claimedHorses.get(horseUuid);

        if (existingHorse == null || newOwnerUuid == null) {
            return null;
        }

        UUID oldOwnerUuid = existingHorse.getOwnerUuid();

        // The free slot is checked against the new owner's claim limit.
        int newHorseIndex = getFirstAvailableHorseIndex(newOwnerUuid, plugin.getClaimLimit(newOwnerUuid));

        if (newHorseIndex == -1) {
            return null;
        }
        String finalOwnerName = newOwnerName;

        // A blank name is recorded as the UUID string, as when claiming.
        if (finalOwnerName == null || finalOwnerName.trim().isEmpty()) {
            finalOwnerName = newOwnerUuid.toString();
        }
        // Auto-stable and share state belong to the old owner and are cleared before the record
        // changes hands.
        plugin.getAutoStableManager().clear(existingHorse.getHorseUuid());
        plugin.getHorseShareManager().clearHorse(existingHorse.getHorseUuid());
        // Favorite, shared and stored are all reset, so a stored mount becomes active for the new
        // owner; stats, stable data and claim time are kept.
        ClaimedHorse transferredHorse = new ClaimedHorse(existingHorse.getHorseUuid(), newOwnerUuid, finalOwnerName, newHorseIndex, existingHorse.getHorseName(), existingHorse.getMountType(), existingHorse.getHorseColor(), existingHorse.getHorseStyle(), existingHorse.getInventoryData(), existingHorse.getWorldName(), existingHorse.getStableServerId(), existingHorse.getX(), existingHorse.getY(), existingHorse.getZ(), existingHorse.getLastWorldName(), existingHorse.getLastX(), existingHorse.getLastY(), existingHorse.getLastZ(), existingHorse.getRawSpeed(), existingHorse.getRawJump(), existingHorse.getRawHealth(), existingHorse.getSpeedRating(), existingHorse.getJumpRating(), existingHorse.getHealthRating(), existingHorse.getOverallScore(), existingHorse.getBreedingQuality(), existingHorse.getRarity(), existingHorse.getClaimedAt(), false, existingHorse.isAlive(), false, existingHorse.hasStable(), existingHorse.isAtStable(), false);
        plugin.getMountRecords().clearAssignment(horseUuid);
        plugin.getMountRecords().event(horseUuid, "TRANSFERRED " + oldOwnerUuid + " -> " + newOwnerUuid);
        claimedHorses.put(horseUuid, transferredHorse);
        // Both owners are renumbered: the old one to close the gap, the new one to place the mount
        // and pick a favorite. Each call saves.
        compactOwnerMounts(oldOwnerUuid);
        compactOwnerMounts(newOwnerUuid);
        return claimedHorses.get(horseUuid);
    }

    /**
     * Renumbers one owner's active mounts and always saves, even when nothing changed. A null
     * owner does nothing.
     */
    public void compactOwnerMounts(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }

        compactOwnerMountsInternal(ownerUuid);
        save();
    }

    /**
     * Renumbers every owner found in the records, active or stored, and saves only when any owner
     * changed.
     */
    private void compactAllOwners() {
        LinkedHashSet<UUID> owners = new LinkedHashSet<>();

        for (ClaimedHorse horse : claimedHorses.values()) {
            owners.add(horse.getOwnerUuid());
        }

        boolean changed = false;

        for (UUID ownerUuid : owners) {
            if (compactOwnerMountsInternal(ownerUuid)) {
                changed = true;
            }
        }

        // Skipping the write on a clean load keeps load free of needless saves.
        if (changed) {
            save();
        }
    }

    /**
     * Sorts the owner's active mounts with the display comparator, gives them indices 1..n in that
     * order and makes the first non-listed one the single favorite. Returns true when any record
     * was replaced; stored records are not touched.
     */
    private boolean compactOwnerMountsInternal(UUID ownerUuid) {
        List<ClaimedHorse> activeHorses = new ArrayList<>();

        for (ClaimedHorse horse : claimedHorses.values()) {
            if (!horse.isStored() && horse.getOwnerUuid().equals(ownerUuid)) {
                activeHorses.add(horse);
            }
        }

        // The sort puts listed mounts last and the current favorite first, so an existing favorite
        // keeps index 1 and listed mounts take the highest indices. With A at 1 listed, B at 2
        // favorite and C at 3, the result is B 1, C 2, A 3.
        activeHorses.sort(activeMountComparator());

        // Listed mounts are never made favorite; if all active mounts are listed there is no
        // favorite.
        UUID favoriteUuid = null;
        for (ClaimedHorse horse : activeHorses) {
            if (!isMarketListed(horse.getHorseUuid())) { favoriteUuid = horse.getHorseUuid(); break; }
        }

        boolean changed = false;

        // The map is written only for records whose index or favorite flag differ, so an already
        // compact owner causes no replacement.
        int index = 1;
        for (ClaimedHorse horse : activeHorses) {
            boolean favorite = favoriteUuid != null && horse.getHorseUuid().equals(favoriteUuid);
            boolean needsUpdate = horse.getHorseIndex() != index || horse.isFavorite() != favorite;

            if (needsUpdate) {
                claimedHorses.put(horse.getHorseUuid(), copyWithIndexAndFavorite(horse, index, favorite));
                changed = true;
            }

            index++;
        }

        return changed;
    }

    /**
     * Boolean keys sort false before true: non-listed first, then favorites, since the key is the
     * inverse flag, then by index, with claim time as the final tie-break. The market listing is
     * queried on every comparison.
     */
    private Comparator<ClaimedHorse> activeMountComparator() {
        return Comparator.comparing((ClaimedHorse horse) -> isMarketListed(horse.getHorseUuid())).thenComparing(horse -> !horse.isFavorite()).thenComparingInt(ClaimedHorse::getHorseIndex).thenComparingLong(ClaimedHorse::getClaimedAt);
    }

    /**
     * Non-listed stored mounts come first, then the oldest claim.
     */
    private Comparator<ClaimedHorse> storedMountComparator() {
        return Comparator.comparing((ClaimedHorse horse) -> isMarketListed(horse.getHorseUuid())).thenComparingLong(ClaimedHorse::getClaimedAt);
    }

    /**
     * Changes the index and keeps the favorite flag.
     */
    private ClaimedHorse copyWithIndex(ClaimedHorse horse, int horseIndex) {
        return copyWithIndexAndFavorite(horse, horseIndex, horse.isFavorite());
    }

    /**
     * Copies every field and replaces only index and favorite.
     */
    private ClaimedHorse copyWithIndexAndFavorite(ClaimedHorse horse, int horseIndex, boolean favorite) {
        return new ClaimedHorse(horse.getHorseUuid(), horse.getOwnerUuid(), horse.getOwnerName(), horseIndex, horse.getHorseName(), horse.getMountType(), horse.getHorseColor(), horse.getHorseStyle(), horse.getInventoryData(), horse.getWorldName(), horse.getStableServerId(), horse.getX(), horse.getY(), horse.getZ(), horse.getLastWorldName(), horse.getLastX(), horse.getLastY(), horse.getLastZ(), horse.getRawSpeed(), horse.getRawJump(), horse.getRawHealth(), horse.getSpeedRating(), horse.getJumpRating(), horse.getHealthRating(), horse.getOverallScore(), horse.getBreedingQuality(), horse.getRarity(), horse.getClaimedAt(), favorite, horse.isAlive(), horse.isShared(), horse.hasStable(), horse.isAtStable(), horse.isStored());
    }

    /**
     * Copies every field and replaces only the five state flags; the stored flag is kept.
     */
    private ClaimedHorse copyWithState(ClaimedHorse horse, boolean favorite, boolean alive, boolean shared, boolean hasStable, boolean atStable) { return new ClaimedHorse(horse.getHorseUuid(), horse.getOwnerUuid(), horse.getOwnerName(), horse.getHorseIndex(), horse.getHorseName(), horse.getMountType(), horse.getHorseColor(), horse.getHorseStyle(), horse.getInventoryData(), horse.getWorldName(), horse.getStableServerId(), horse.getX(), horse.getY(), horse.getZ(), horse.getLastWorldName(), horse.getLastX(), horse.getLastY(), horse.getLastZ(), horse.getRawSpeed(), horse.getRawJump(), horse.getRawHealth(), horse.getSpeedRating(), horse.getJumpRating(), horse.getHealthRating(), horse.getOverallScore(), horse.getBreedingQuality(), horse.getRarity(), horse.getClaimedAt(), favorite, alive, shared, hasStable, atStable, horse.isStored()); }
    /**
     * Replaces stored, favorite and at-stable and always clears shared; the index is kept.
     */
    private ClaimedHorse copyWithStored(ClaimedHorse horse, boolean stored, boolean favorite, boolean atStable) { return new ClaimedHorse(horse.getHorseUuid(), horse.getOwnerUuid(), horse.getOwnerName(), horse.getHorseIndex(), horse.getHorseName(), horse.getMountType(), horse.getHorseColor(), horse.getHorseStyle(), horse.getInventoryData(), horse.getWorldName(), horse.getStableServerId(), horse.getX(), horse.getY(), horse.getZ(), horse.getLastWorldName(), horse.getLastX(), horse.getLastY(), horse.getLastZ(), horse.getRawSpeed(), horse.getRawJump(), horse.getRawHealth(), horse.getSpeedRating(), horse.getJumpRating(), horse.getHealthRating(), horse.getOverallScore(), horse.getBreedingQuality(), horse.getRarity(), horse.getClaimedAt(), favorite, horse.isAlive(), false, horse.hasStable(), atStable, stored); }
    /**
     * Replaces index, stored and favorite and always clears shared and at-stable.
     */
    private ClaimedHorse copyWithIndexAndStored(ClaimedHorse horse, int horseIndex, boolean stored, boolean favorite) { return new ClaimedHorse(horse.getHorseUuid(), horse.getOwnerUuid(), horse.getOwnerName(), horseIndex, horse.getHorseName(), horse.getMountType(), horse.getHorseColor(), horse.getHorseStyle(), horse.getInventoryData(), horse.getWorldName(), horse.getStableServerId(), horse.getX(), horse.getY(), horse.getZ(), horse.getLastWorldName(), horse.getLastX(), horse.getLastY(), horse.getLastZ(), horse.getRawSpeed(), horse.getRawJump(), horse.getRawHealth(), horse.getSpeedRating(), horse.getJumpRating(), horse.getHealthRating(), horse.getOverallScore(), horse.getBreedingQuality(), horse.getRarity(), horse.getClaimedAt(), favorite, horse.isAlive(), false, horse.hasStable(), false, stored); }
    /**
     * False when no market manager is present or the UUID is null.
     */
    private boolean isMarketListed(UUID horseUuid) { return plugin.getMarketManager() != null && horseUuid != null && plugin.getMarketManager().isHorseListed(horseUuid); }

    /**
     * Name used for new claims: the health-bar hook's original name when that hook is present,
     * otherwise the entity's custom name.
     */
    private String getHorseName(AbstractHorse horse) {
        String name = plugin.getHealthBarHook() == null
                ? horse.getCustomName()
                : plugin.getHealthBarHook().getOriginalName(horse);

        // A null or blank name becomes "Unnamed Horse", so claim records always carry a name.
        return name == null || name.trim().isEmpty() ? "Unnamed Horse" : name;
    }
}
