/*
 * Sets a horse's speed, jump strength and max health from 0–100 percentages. Each percentage maps
 * linearly onto a range read from rarity.stat-ranges in config, with built-in defaults. Attributes
 * the horse lacks are skipped, and current health is then brought in line with the new maximum.
 */
package com.telvetor.noblesteeds.util;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractHorse;

public final class HorseStatEditUtil {
    private HorseStatEditUtil() {
    }

    public static void applyPercentStats(
            NobleSteedsPlugin plugin,
            AbstractHorse horse,
            double speedPercent,
            double jumpPercent,
            double healthPercent
    ) {
        // Example with the default speed range 0.1125–0.3375: 50 percent gives 0.1125 + 0.225 ×
        // 0.5 = 0.225.
        double speed = fromPercent(
                speedPercent,
                plugin.getConfig().getDouble("rarity.stat-ranges.speed.min", 0.1125D),
                plugin.getConfig().getDouble("rarity.stat-ranges.speed.max", 0.3375D)
        );
        double jump = fromPercent(
                jumpPercent,
                plugin.getConfig().getDouble("rarity.stat-ranges.jump.min", 0.40D),
                plugin.getConfig().getDouble("rarity.stat-ranges.jump.max", 1.00D)
        );
        double health = fromPercent(
                healthPercent,
                plugin.getConfig().getDouble("rarity.stat-ranges.health.min", 15.0D),
                plugin.getConfig().getDouble("rarity.stat-ranges.health.max", 30.0D)
        );

        setAttribute(horse, Attribute.GENERIC_MOVEMENT_SPEED, speed);
        setAttribute(horse, Attribute.HORSE_JUMP_STRENGTH, jump);
        setAttribute(horse, Attribute.GENERIC_MAX_HEALTH, health);

        AttributeInstance maxHealth = horse.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHealth != null) {
            // Current health becomes the new health value, limited by the attribute's effective
            // value and never below 1.
            horse.setHealth(Math.max(1.0D, Math.min(maxHealth.getValue(), health)));
        }
    }

    /**
     * Pins to 0–100; a NaN input stays NaN, because Math.min and Math.max return NaN for it.
     */
    public static double clampPercent(double value) {
        return Math.max(0.0D, Math.min(100.0D, value));
    }

    private static double fromPercent(double percent, double min, double max) {
        double safePercent = clampPercent(percent);
        // A reversed or empty configured range returns min for every percent rather than an
        // inverted scale.
        if (max <= min) {
            return min;
        }

        return min + (max - min) * (safePercent / 100.0D);
    }

    private static void setAttribute(AbstractHorse horse, Attribute attribute, double value) {
        AttributeInstance instance = horse.getAttribute(attribute);
        if (instance == null) {
            return;
        }

        // Only the base value is set, so existing modifiers on the attribute still apply on top of
        // it.
        instance.setBaseValue(value);
    }
}
