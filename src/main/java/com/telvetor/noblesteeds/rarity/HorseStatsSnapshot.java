/*
 * Immutable record of one rarity calculation. It holds the raw attribute values, the three
 * per-stat ratings, the weighted overall score, the chosen tier and that tier's colored display
 * name. When built by HorseRarityCalculator.calculate, the ratings are clamped to 0–100 and the
 * overall score is their weighted mean. Nothing is recomputed after construction, so a snapshot
 * does not follow later config reloads.
 */
package com.telvetor.noblesteeds.rarity;

public final class HorseStatsSnapshot {

    private final double rawSpeed;
    private final double rawJump;
    private final double rawHealth;

    private final double speedRating;
    private final double jumpRating;
    private final double healthRating;

    private final double overallScore;
    private final HorseRarity rarity;
    /**
     * Already passed through ColorUtil.color by the calculator, so callers can show it without
     * colouring it again.
     */
    private final String rarityDisplayName;

    public HorseStatsSnapshot(double rawSpeed,
                              double rawJump,
                              double rawHealth,
                              double speedRating,
                              double jumpRating,
                              double healthRating,
                              double overallScore,
                              HorseRarity rarity,
                              String rarityDisplayName) {
        this.rawSpeed = rawSpeed;
        this.rawJump = rawJump;
        this.rawHealth = rawHealth;
        this.speedRating = speedRating;
        this.jumpRating = jumpRating;
        this.healthRating = healthRating;
        this.overallScore = overallScore;
        this.rarity = rarity;
        this.rarityDisplayName = rarityDisplayName;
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

    public HorseRarity getRarity() {
        return rarity;
    }

    public String getRarityDisplayName() {
        return rarityDisplayName;
    }
}
