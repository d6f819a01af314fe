/*
 * Reads a horse's movement speed, jump strength and maximum health from its attributes. When the
 * horse is null or lacks the attribute, it returns a fallback. Speed and jump fall back to 0.0.
 * Max health falls back to the entity's own getMaxHealth, or 0.0 for a null horse.
 */
package com.telvetor.noblesteeds.util;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.AbstractHorse;

public final class VanillaHorseStatsUtil {

    private VanillaHorseStatsUtil() {
    }

    public static double getHorseSpeed(AbstractHorse horse) {
        return getAttributeValue(horse, Attribute.GENERIC_MOVEMENT_SPEED, 0.0);
    }

    public static double getHorseJumpStrength(AbstractHorse horse) {
        return getAttributeValue(horse, Attribute.HORSE_JUMP_STRENGTH, 0.0);
    }

    public static double getHorseMaxHealth(AbstractHorse horse) {
        // The fallback is evaluated before the lookup runs, so this null check is what stops
        // getMaxHealth being called on null.
        return getAttributeValue(horse, Attribute.GENERIC_MAX_HEALTH,
                horse == null ? 0.0 : horse.getMaxHealth());
    }

    private static double getAttributeValue(
            AbstractHorse horse,
            Attribute attribute,
            double fallback) {
        if (horse == null) {
            return fallback;
        }
        AttributeInstance attributeInstance = horse.getAttribute(attribute);
        if (attributeInstance == null) {
            return fallback;
        }
        // getValue is the attribute's current value with modifiers applied, not its base value.
        return attributeInstance.getValue();
    }
}
