/*
 * Holds one claimed horse as a value object whose fields never change after construction: its
 * identity and owner, its look, its saved inventory string, its current and last-known location,
 * its raw and rated stats, its rarity and several status flags. Each shorter constructor fills in
 * defaults and passes to a longer one, and every path ends at the full constructor. Only the full
 * constructor turns null or blank text into defaults and runs the breeding value through
 * BreedingQualityUtil.clamp. The getters return the stored fields, except getDisplayName and
 * canShowBreedingQuality, which work a value out.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.rarity.HorseRarity;
import com.telvetor.noblesteeds.util.BreedingQualityUtil;

import java.util.UUID;

public final class ClaimedHorse {
    private final UUID horseUuid;
    private final UUID ownerUuid;
    private final String ownerName;
    private final int horseIndex;
    private final String horseName;
    private final String mountType;
    private final String horseColor;
    private final String horseStyle;
    /**
     * Never null once built: a null argument becomes the empty string, and any other value, blank
     * or not, is kept unchanged.
     */
    private final String inventoryData;
    private final String worldName;
    /**
     * Never null once built and always trimmed. It is the empty string when it is absent or when a
     * constructor that has no such parameter is used.
     */
    private final String stableServerId;
    private final double x;
    private final double y;
    private final double z;
    /**
     * Falls back to worldName when blank, but lastX, lastY and lastZ are kept exactly as passed,
     * so a blank last world can sit beside coordinates from somewhere else.
     */
    private final String lastWorldName;
    private final double lastX;
    private final double lastY;
    private final double lastZ;
    private final double rawSpeed;
    private final double rawJump;
    private final double rawHealth;
    private final double speedRating;
    private final double jumpRating;
    private final double healthRating;
    private final double overallScore;
    /**
     * Always holds the value returned by BreedingQualityUtil.clamp, never the raw argument.
     */
    private final double breedingQuality;
    private final HorseRarity rarity;
    private final long claimedAt;
    private final boolean favorite;
    private final boolean alive;
    private final boolean shared;
    private final boolean hasStable;
    private final boolean atStable;
    private final boolean stored;

    /**
     * Shortest form: it sets index 0, mount "HORSE", colour "BROWN", style "NONE", no inventory,
     * breeding quality 0.0 and alive true. Favorite, shared, hasStable, atStable and stored are
     * all false.
     */
    public ClaimedHorse(UUID horseUuid, UUID ownerUuid, String ownerName, String horseName, String worldName, double x,
            double y, double z, double rawSpeed, double rawJump, double rawHealth, double speedRating, double jumpRating,
            double healthRating, double overallScore, HorseRarity rarity, long claimedAt) {
        this(horseUuid, ownerUuid, ownerName, 0, horseName, "HORSE", "BROWN", "NONE", "", worldName, x, y, z, rawSpeed,
                rawJump, rawHealth, speedRating, jumpRating, healthRating, overallScore, 0.0D, rarity, claimedAt, false, true,
                false, false, false, false);
    }

    /**
     * Adds index and status flags. Mount type, colour and style take the same defaults as the
     * shortest form, breeding quality is 0.0 and stored is false.
     */
    public ClaimedHorse(UUID horseUuid, UUID ownerUuid, String ownerName, int horseIndex, String horseName,
            String worldName, double x, double y, double z, double rawSpeed, double rawJump, double rawHealth,
            double speedRating, double jumpRating, double healthRating, double overallScore, HorseRarity rarity,
            long claimedAt, boolean favorite, boolean alive, boolean shared, boolean hasStable, boolean atStable) {
        this(horseUuid, ownerUuid, ownerName, horseIndex, horseName, "HORSE", "BROWN", "NONE", "", worldName, x, y, z,
                rawSpeed, rawJump, rawHealth, speedRating, jumpRating, healthRating, overallScore, 0.0D, rarity,
                claimedAt, favorite, alive, shared, hasStable, atStable, false);
    }

    /**
     * Same as the previous form, except that colour and style are taken from the caller. Blank
     * values still fall back to "BROWN" and "NONE" in the full constructor.
     */
    public ClaimedHorse(UUID horseUuid, UUID ownerUuid, String ownerName, int horseIndex, String horseName,
            String horseColor, String horseStyle, String worldName, double x, double y, double z, double rawSpeed,
            double rawJump, double rawHealth, double speedRating, double jumpRating, double healthRating,
            double overallScore, HorseRarity rarity, long claimedAt, boolean favorite, boolean alive, boolean shared,
            boolean hasStable, boolean atStable) {
        this(horseUuid, ownerUuid, ownerName, horseIndex, horseName, "HORSE", horseColor, horseStyle, "", worldName, x, y, z,
                rawSpeed, rawJump, rawHealth, speedRating, jumpRating, healthRating, overallScore, 0.0D, rarity,
                claimedAt, favorite, alive, shared, hasStable, atStable, false);
    }

    /**
     * Takes mount type and inventory data but no stored flag. It passes false for stored and 0.0
     * for breeding quality.
     */
    public ClaimedHorse(UUID horseUuid, UUID ownerUuid, String ownerName, int horseIndex, String horseName,
            String mountType, String horseColor, String horseStyle, String inventoryData, String worldName,
            double x, double y, double z, double rawSpeed, double rawJump, double rawHealth,
            double speedRating, double jumpRating, double healthRating, double overallScore, HorseRarity rarity,
            long claimedAt, boolean favorite, boolean alive, boolean shared, boolean hasStable, boolean atStable) {
        this(horseUuid, ownerUuid, ownerName, horseIndex, horseName, mountType, horseColor, horseStyle, inventoryData,
                worldName,
                x, y, z, rawSpeed, rawJump, rawHealth, speedRating, jumpRating, healthRating, overallScore, 0.0D, rarity,
                claimedAt, favorite, alive, shared, hasStable, atStable, false);
    }

    /**
     * Like the previous form but keeps the caller's stored flag. Breeding quality is still set to
     * 0.0.
     */
    public ClaimedHorse(UUID horseUuid, UUID ownerUuid, String ownerName, int horseIndex, String horseName,
            String mountType, String horseColor, String horseStyle, String inventoryData, String worldName,
            double x, double y, double z, double rawSpeed, double rawJump, double rawHealth,
            double speedRating, double jumpRating, double healthRating, double overallScore, HorseRarity rarity,
            long claimedAt, boolean favorite, boolean alive, boolean shared, boolean hasStable, boolean atStable,
            boolean stored) {
        this(horseUuid, ownerUuid, ownerName, horseIndex, horseName, mountType, horseColor, horseStyle, inventoryData,
                worldName,
                x, y, z, rawSpeed, rawJump, rawHealth, speedRating, jumpRating, healthRating, overallScore, 0.0D, rarity,
                claimedAt, favorite, alive, shared, hasStable, atStable, stored);
    }

    /**
     * Passes the empty string as the stable server id and keeps the caller's breeding quality.
     */
    public ClaimedHorse(UUID horseUuid, UUID ownerUuid, String ownerName, int horseIndex, String horseName,
            String mountType, String horseColor, String horseStyle, String inventoryData, String worldName,
            double x, double y, double z, double rawSpeed, double rawJump, double rawHealth,
            double speedRating, double jumpRating, double healthRating, double overallScore, double breedingQuality,
            HorseRarity rarity, long claimedAt, boolean favorite, boolean alive, boolean shared, boolean hasStable,
            boolean atStable, boolean stored) {
        this(horseUuid, ownerUuid, ownerName, horseIndex, horseName, mountType, horseColor, horseStyle, inventoryData,
                worldName, "", x, y, z, rawSpeed, rawJump, rawHealth, speedRating, jumpRating, healthRating,
                overallScore, breedingQuality, rarity, claimedAt, favorite, alive, shared, hasStable, atStable, stored);
    }

    /**
     * Copies the current world and coordinates into the last-known location, so a horse built this
     * way starts with both locations the same.
     */
    public ClaimedHorse(UUID horseUuid, UUID ownerUuid, String ownerName, int horseIndex, String horseName,
            String mountType, String horseColor, String horseStyle, String inventoryData, String worldName,
            String stableServerId, double x, double y, double z, double rawSpeed, double rawJump, double rawHealth,
            double speedRating, double jumpRating, double healthRating, double overallScore, double breedingQuality,
            HorseRarity rarity, long claimedAt, boolean favorite, boolean alive, boolean shared, boolean hasStable,
            boolean atStable, boolean stored) {
        this(horseUuid, ownerUuid, ownerName, horseIndex, horseName, mountType, horseColor, horseStyle, inventoryData,
                worldName, stableServerId, x, y, z, worldName, x, y, z, rawSpeed, rawJump, rawHealth, speedRating,
                jumpRating, healthRating, overallScore, breedingQuality, rarity, claimedAt, favorite, alive, shared,
                hasStable, atStable, stored);
    }

    /**
     * Full constructor: every other constructor ends here, so all defaulting and clamping lives in
     * this one place.
     */
    public ClaimedHorse(UUID horseUuid, UUID ownerUuid, String ownerName, int horseIndex, String horseName,
            String mountType, String horseColor, String horseStyle, String inventoryData, String worldName,
            String stableServerId, double x, double y, double z, String lastWorldName,
            double lastX, double lastY, double lastZ, double rawSpeed, double rawJump, double rawHealth,
            double speedRating, double jumpRating, double healthRating, double overallScore, double breedingQuality,
            HorseRarity rarity, long claimedAt, boolean favorite, boolean alive, boolean shared, boolean hasStable,
            boolean atStable, boolean stored) {
        this.horseUuid = horseUuid;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.horseIndex = horseIndex;
        this.horseName = horseName;
        // A null value or whitespace alone falls back to "HORSE". A non-blank value is stored
        // untrimmed, so " donkey " keeps its spaces.
        this.mountType = mountType == null || mountType.trim().isEmpty() ? "HORSE" : mountType;
        this.horseColor = horseColor == null || horseColor.trim().isEmpty() ? "BROWN" : horseColor;
        this.horseStyle = horseStyle == null || horseStyle.trim().isEmpty() ? "NONE" : horseStyle;
        this.inventoryData = inventoryData == null ? "" : inventoryData;
        this.worldName = worldName;
        // Trimmed here, unlike the other text fields, so stored ids never carry leading or
        // trailing spaces.
        this.stableServerId = stableServerId == null ? "" : stableServerId.trim();
        this.x = x;
        this.y = y;
        this.z = z;
        // Only the world name falls back. For example, a null lastWorldName with worldName "world"
        // stores "world", but lastX, lastY and lastZ still hold whatever was passed.
        this.lastWorldName = lastWorldName == null || lastWorldName.trim().isEmpty() ? worldName : lastWorldName;
        this.lastX = lastX;
        this.lastY = lastY;
        this.lastZ = lastZ;
        this.rawSpeed = rawSpeed;
        this.rawJump = rawJump;
        this.rawHealth = rawHealth;
        this.speedRating = speedRating;
        this.jumpRating = jumpRating;
        this.healthRating = healthRating;
        this.overallScore = overallScore;
        // Any value the other constructors pass, including their 0.0 default, goes through the
        // clamp as well.
        this.breedingQuality = BreedingQualityUtil.clamp(breedingQuality);
        this.rarity = rarity;
        this.claimedAt = claimedAt;
        this.favorite = favorite;
        this.alive = alive;
        this.shared = shared;
        this.hasStable = hasStable;
        this.atStable = atStable;
        this.stored = stored;
    }

    public UUID getHorseUuid() {
        return horseUuid;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getHorseIndex() {
        return horseIndex;
    }

    public String getHorseName() {
        return horseName;
    }

    /**
     * Returns the stored name untrimmed when it has any non-space character. Null, "" or "   " all
     * give "Unnamed Horse".
     */
    public String getDisplayName() {
        if (horseName != null && !horseName.trim().isEmpty()) {
            return horseName;
        }

        return "Unnamed Horse";
    }

    public String getMountType() {
        return mountType;
    }

    public String getHorseColor() {
        return horseColor;
    }

    public String getHorseStyle() {
        return horseStyle;
    }

    public String getInventoryData() {
        return inventoryData;
    }

    public String getWorldName() {
        return worldName;
    }

    public String getStableServerId() {
        return stableServerId;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public String getLastWorldName() {
        return lastWorldName;
    }

    public double getLastX() {
        return lastX;
    }

    public double getLastY() {
        return lastY;
    }

    public double getLastZ() {
        return lastZ;
    }

    public double getRawSpeed() {
        return rawSpeed;
    }

    public double getRawJump() {
        return rawJump;
    }

    public double getRawHealth() {
        return rawHealth;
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

    public double getBreedingQuality() {
        return breedingQuality;
    }

    /**
     * Trims and upper-cases before matching, so " llama " or "Trader_Llama" count as matches. Any
     * other mount type returns false.
     */
    public boolean canShowBreedingQuality() {
        if (mountType == null) {
            return false;
        }

        switch (mountType.trim().toUpperCase()) {
            case "HORSE":
            case "DONKEY":
            case "LLAMA":
            case "TRADER_LLAMA":
                return true;
            default:
                return false;
        }
    }

    public HorseRarity getRarity() {
        return rarity;
    }

    public long getClaimedAt() {
        return claimedAt;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean hasStable() {
        return hasStable;
    }

    public boolean isAtStable() {
        return atStable;
    }

    public boolean isStored() {
        return stored;
    }
}
