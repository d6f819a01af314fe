/*
 * Produces and stores a per-horse breeding quality on a 0–100 scale. generate draws a fresh value
 * from the configured range. generateOffspringQuality blends the clamped average of the parents
 * with a random part and an optional bonus. getOrGenerate returns the value tagged in the horse's
 * persistent data, or generates and tags one on first use. Stored, read and offspring values pass
 * through clamp, and configuredPercent pins config percents. With a null plugin or breeding
 * quality disabled in config, the generators return 0.
 */
package com.telvetor.noblesteeds.util;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import java.util.OptionalDouble;
import java.util.concurrent.ThreadLocalRandom;
import java.util.random.RandomGenerator;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class BreedingQualityUtil {
    /**
     * Key name, inside the plugin's namespace, under which the quality is stored as a double.
     */
    private static final String BREEDING_QUALITY_KEY = "breeding_quality";

    private BreedingQualityUtil() {
    }

    /**
     * Checks the enabled flag (default true) before drawing from ThreadLocalRandom, so a disabled
     * config yields 0 without reading the range settings.
     */
    public static double generate(NobleSteedsPlugin plugin) {
        if (plugin == null || !plugin.getConfig().getBoolean("breeding-quality.enabled", true)) {
            return 0.0D;
        }

        return generate(plugin, ThreadLocalRandom.current());
    }

    /**
     * Both bounds are clamped into 0–100 first and reversed bounds are swapped, so min 80 and max
     * 20 draws from 20–80. Equal bounds return that value without consuming a random number.
     */
    private static double generate(NobleSteedsPlugin plugin, RandomGenerator random) {
        double min = configuredPercent(plugin, "breeding-quality.generated-range.min", 0.0D);
        double max = configuredPercent(plugin, "breeding-quality.generated-range.max", 100.0D);
        min = clamp(min, 0.0D, 100.0D);
        max = clamp(max, 0.0D, 100.0D);

        if (max < min) {
            double temporary = min;
            min = max;
            max = temporary;
        }

        if (max == min) {
            return min;
        }

        // nextDouble is in [0,1), so the result is at least min and below max; with min 20, max 80
        // and a draw of 0.5 the result is 50.
        return min + (random.nextDouble() * (max - min));
    }

    public static double generateOffspringQuality(NobleSteedsPlugin plugin, double motherQuality, double fatherQuality) {
        return generateOffspringQuality(plugin, motherQuality, fatherQuality, ThreadLocalRandom.current());
    }

    /**
     * Package-visible overload that takes the random source, so a caller can pass a seeded
     * generator.
     */
    static double generateOffspringQuality(
            NobleSteedsPlugin plugin,
            double motherQuality,
            double fatherQuality,
            RandomGenerator random
    ) {
        if (plugin == null || !plugin.getConfig().getBoolean("breeding-quality.enabled", true)) {
            return 0.0D;
        }

        // Parents are clamped before averaging, so a NaN parent counts as 0 and 130 counts as 100.
        double safeMotherQuality = clamp(motherQuality);
        double safeFatherQuality = clamp(fatherQuality);
        double averageParentQuality = (safeMotherQuality + safeFatherQuality) / 2.0D;

        // The percent becomes a fraction and the random part gets the remainder, so 70 gives
        // weights 0.7 and 0.3.
        double inheritanceWeight = configuredPercent(
                plugin,
                "breeding-quality.offspring.inheritance-weight",
                70.0D
        ) / 100.0D;
        double randomWeight = 1.0D - inheritanceWeight;
        String randomSource = plugin.getConfig().getString(
                "breeding-quality.offspring.random-source",
                "PARENT_AVERAGE"
        );

        double randomQuality;
        // With PARENT_AVERAGE (in any letter case) the random part is the parent average shifted
        // uniformly by up to ±variation; any other value draws from the general generated range
        // instead.
        if ("PARENT_AVERAGE".equalsIgnoreCase(randomSource)) {
            double variation = configuredPercent(
                    plugin,
                    "breeding-quality.offspring.random-variation",
                    10.0D
            );
            // Example: average 50, variation 10 and a draw of 0.25 give 50 + (0.5 − 1) × 10 = 45.
            randomQuality = clamp(averageParentQuality + ((random.nextDouble() * 2.0D) - 1.0D) * variation);
        } else {
            randomQuality = generate(plugin, random);
        }

        double highQualityBonusChance = configuredPercent(
                plugin,
                "breeding-quality.offspring.high-quality-bonus-chance",
                10.0D
        ) / 100.0D;
        double highQualityBonusAmount = configuredPercent(
                plugin,
                "breeding-quality.offspring.high-quality-bonus-amount",
                10.0D
        );
        double highQualityBonusMinParentQuality = configuredPercent(
                plugin,
                "breeding-quality.offspring.high-quality-bonus-min-parent-quality",
                60.0D
        );

        // Example: mother 60 and father 80 average 70; with random part 45 and weights 0.7/0.3
        // this gives 49 + 13.5 = 62.5.
        double quality = (averageParentQuality * inheritanceWeight) + (randomQuality * randomWeight);
        double worstParentQuality = Math.min(safeMotherQuality, safeFatherQuality);

        // The bonus needs the weaker parent at or above the threshold and a draw below the chance;
        // in the example, worst parent 60 meets the default 60, so a hit adds 10 for 72.5, and the
        // final clamp caps any sum at 100.
        if (worstParentQuality >= highQualityBonusMinParentQuality && random.nextDouble() < highQualityBonusChance) {
            quality += highQualityBonusAmount;
        }

        return clamp(quality);
    }

    /**
     * Eligibility is checked first, so ineligible horses get 0 and are never tagged. A missing tag
     * triggers generate and stores the result, so later calls return the same number; a quality
     * generated while the feature is disabled is stored as 0.
     */
    public static double getOrGenerate(NobleSteedsPlugin plugin, AbstractHorse horse) {
        if (!MountVariantUtil.isBreedingQualityEligible(horse)) {
            return 0.0D;
        }

        OptionalDouble taggedQuality = getTaggedQuality(plugin, horse);
        if (taggedQuality.isPresent()) {
            return taggedQuality.getAsDouble();
        }

        double quality = generate(plugin);
        setTaggedQuality(plugin, horse, quality);
        return quality;
    }

    public static OptionalDouble getTaggedQuality(NobleSteedsPlugin plugin, AbstractHorse horse) {
        if (plugin == null || !MountVariantUtil.isBreedingQualityEligible(horse)) {
            return OptionalDouble.empty();
        }

        PersistentDataContainer container = horse.getPersistentDataContainer();
        Double value = container.get(getBreedingQualityKey(plugin), PersistentDataType.DOUBLE);
        if (value == null) {
            return OptionalDouble.empty();
        }

        // Values are clamped again on read, so a tag holding an out-of-range or non-finite number
        // comes back inside 0–100.
        return OptionalDouble.of(clamp(value));
    }

    public static void setTaggedQuality(NobleSteedsPlugin plugin, AbstractHorse horse, double quality) {
        if (plugin == null || horse == null) {
            return;
        }

        // For an ineligible horse any existing tag is removed instead of written.
        if (!MountVariantUtil.isBreedingQualityEligible(horse)) {
            horse.getPersistentDataContainer().remove(getBreedingQualityKey(plugin));
            return;
        }

        horse.getPersistentDataContainer().set(
                getBreedingQualityKey(plugin),
                PersistentDataType.DOUBLE,
                clamp(quality)
        );
    }

    /**
     * Non-finite input (NaN or infinity) maps to 0 rather than to a bound; finite values are
     * pinned, so 130 becomes 100 and −5 becomes 0.
     */
    public static double clamp(double value) {
        return Double.isFinite(value) ? clamp(value, 0.0D, 100.0D) : 0.0D;
    }

    /**
     * Requires a non-null plugin. A finite setting is pinned to 0–100; a non-finite one returns
     * the fallback as given, without clamping.
     */
    public static double configuredPercent(NobleSteedsPlugin plugin, String path, double fallback) {
        double value = plugin.getConfig().getDouble(path, fallback);
        return Double.isFinite(value) ? clamp(value) : fallback;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Builds a new key object on each call from the plugin and the fixed name.
     */
    private static NamespacedKey getBreedingQualityKey(NobleSteedsPlugin plugin) {
        return new NamespacedKey(plugin, BREEDING_QUALITY_KEY);
    }
}
