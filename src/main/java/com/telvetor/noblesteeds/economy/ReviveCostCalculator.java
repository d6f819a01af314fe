/*
 * Computes a horse's revive price from plugin config. The price is a base price, times a
 * per-rarity multiplier, times a factor that grows with the horse's overall score, and is then
 * clamped to configured bounds. If the plugin or the horse is null, it returns 0 without reading
 * any config.
 */
package com.telvetor.noblesteeds.economy;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;

public final class ReviveCostCalculator {

    private ReviveCostCalculator() {
    }

    public static double calculate(NobleSteedsPlugin plugin, ClaimedHorse horse) {
        if (plugin == null || horse == null) {
            return 0.0D;
        }

        double basePrice = plugin.getConfig().getDouble("horse-management.revive.cost.base-price", 1000.0D);
        double scoreScale = plugin.getConfig().getDouble("horse-management.revive.cost.score-scale", 1.0D);
        String rarityKey = horse.getRarity().getConfigKey();
        double rarityMultiplier = plugin.getConfig()
                .getDouble("horse-management.revive.cost.rarity-multipliers." + rarityKey, 1.0D);

        // A score of 100 adds one full score-scale to the factor. For example, score 50 with scale
        // 1.0 gives 1.5, and with base 1000 and a rarity multiplier of 2 the cost is 3000.
        double scoreFactor = 1.0D + ((horse.getOverallScore() / 100.0D) * scoreScale);
        double calculatedCost = basePrice * rarityMultiplier * scoreFactor;

        double minPrice = plugin.getConfig().getDouble("horse-management.revive.cost.min-price", 1.0D);
        double maxPrice = plugin.getConfig().getDouble("horse-management.revive.cost.max-price", 100000000.0D);
        return clamp(calculatedCost, minPrice, maxPrice);
    }

    private static double clamp(double value, double min, double max) {
        // If max-price is configured below min-price, the bounds are ignored and the raw cost is
        // returned.
        if (max < min) {
            return value;
        }
        return Math.max(min, Math.min(max, value));
    }
}
