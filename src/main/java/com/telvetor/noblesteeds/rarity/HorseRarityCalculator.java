/*
 * Turns a horse's speed, jump strength and maximum health into a rarity tier. reload caches the
 * stat ranges and weights from the plugin config, so config edits take effect only after reload
 * runs again. calculate scales each raw stat onto 0–100 within its range, blends the three into
 * one weighted score, then picks the tier whose min-score threshold the score meets. Tier
 * thresholds and display names are read from the config on every call rather than cached.
 * rarityForRatings runs the same blend and tier lookup on ratings that have already been computed.
 */
package com.telvetor.noblesteeds.rarity;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.util.ColorUtil;
import com.telvetor.noblesteeds.util.VanillaHorseStatsUtil;

import org.bukkit.entity.AbstractHorse;

public final class HorseRarityCalculator {

    private final NobleSteedsPlugin plugin;

    private double minSpeed;
    private double maxSpeed;

    private double minJump;
    private double maxJump;

    private double minHealth;
    private double maxHealth;

    private double speedWeight;
    private double jumpWeight;
    private double healthWeight;

    public HorseRarityCalculator(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /**
     * Falls back to built-in defaults for any missing key. Values are not checked against each
     * other here: a range with max at or below min makes normalize rate that stat 0, and weights
     * that sum to zero or less are handled in weightedScore.
     */
    public void reload() {
        this.minSpeed = plugin.getConfig().getDouble("rarity.stat-ranges.speed.min", 0.1125D);
        this.maxSpeed = plugin.getConfig().getDouble("rarity.stat-ranges.speed.max", 0.3375D);

        this.minJump = plugin.getConfig().getDouble("rarity.stat-ranges.jump.min", 0.4D);
        this.maxJump = plugin.getConfig().getDouble("rarity.stat-ranges.jump.max", 1.0D);

        this.minHealth = plugin.getConfig().getDouble("rarity.stat-ranges.health.min", 15.0D);
        this.maxHealth = plugin.getConfig().getDouble("rarity.stat-ranges.health.max", 30.0D);

        this.speedWeight = plugin.getConfig().getDouble("rarity.weights.speed", 40.0D);
        this.jumpWeight = plugin.getConfig().getDouble("rarity.weights.jump", 35.0D);
        this.healthWeight = plugin.getConfig().getDouble("rarity.weights.health", 25.0D);
    }

    /**
     * Example with the default ranges and weights: a speed of 0.225 rates (0.1125 / 0.225) × 100 =
     * 50. With jump and health ratings of 80 and 20, the overall score is (50×40 + 80×35 + 20×25)
     * / 100 = 53. The display name falls back to the enum constant's name when no tier name is
     * configured.
     */
    public HorseStatsSnapshot calculate(AbstractHorse horse) {
        double rawSpeed = VanillaHorseStatsUtil.getHorseSpeed(horse);
        double rawJump = VanillaHorseStatsUtil.getHorseJumpStrength(horse);
        double rawHealth = VanillaHorseStatsUtil.getHorseMaxHealth(horse);

        double speedRating = normalize(rawSpeed, minSpeed, maxSpeed);
        double jumpRating = normalize(rawJump, minJump, maxJump);
        double healthRating = normalize(rawHealth, minHealth, maxHealth);

        double overallScore = weightedScore(speedRating, jumpRating, healthRating);

        HorseRarity rarity = resolveRarity(overallScore);
        String displayName = plugin.getConfig().getString(
                "rarity.tiers." + rarity.getConfigKey() + ".display-name",
                rarity.name()
        );

        return new HorseStatsSnapshot(
                rawSpeed,
                rawJump,
                rawHealth,
                speedRating,
                jumpRating,
                healthRating,
                overallScore,
                rarity,
                ColorUtil.color(displayName)
        );
    }

    public HorseRarity rarityForRatings(double speedRating, double jumpRating, double healthRating) {
        return resolveRarity(weightedScore(speedRating, jumpRating, healthRating));
    }

    /**
     * Returns a weighted mean, so with non-negative weights the result stays within the 0–100
     * range of the ratings.
     */
    private double weightedScore(double speedRating, double jumpRating, double healthRating) {
        double totalWeight = speedWeight + jumpWeight + healthWeight;

        // Prevents division by zero. With this fallback the result is the plain sum of rating ×
        // weight, which is 0 when every weight is 0.
        if (totalWeight <= 0.0D) {
            totalWeight = 1.0D;
        }

        return ((speedRating * speedWeight)
                + (jumpRating * jumpWeight)
                + (healthRating * healthWeight)) / totalWeight;
    }

    private HorseRarity resolveRarity(double score) {
        // COMMON is kept only when no tier's threshold is met, for example when the score is
        // negative.
        HorseRarity selected = HorseRarity.COMMON;

        // Tiers are checked in declaration order; the last one whose minimum score is met wins.
        for (HorseRarity rarity : HorseRarity.values()) {
            // A tier with no configured min-score counts as 0, so it matches every score from 0
            // upward.
            double minScore = plugin.getConfig().getDouble("rarity.tiers." + rarity.getConfigKey() + ".min-score", 0.0D);

            if (score >= minScore) {
                selected = rarity;
            }
        }

        return selected;
    }

    private double normalize(double value, double min, double max) {
        if (max <= min) {
            return 0.0D;
        }

        // Values outside the range are clamped, so a stat above max rates 100 and one below min
        // rates 0.
        double normalized = ((value - min) / (max - min)) * 100.0D;
        return clamp(normalized, 0.0D, 100.0D);
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
