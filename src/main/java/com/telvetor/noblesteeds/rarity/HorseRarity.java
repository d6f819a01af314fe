package com.telvetor.noblesteeds.rarity;

import java.util.Locale;

/**
 * Declared in rising order: tiers are matched by increasing min-score and a higher ordinal is
 * rarer. COMMON is the fallback for unknown values.
 */
public enum HorseRarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC,
    LEGENDARY;

    /**
     * The section name under rarity.tiers, e.g. "legendary".
     */
    public String getConfigKey() {
        return name().toLowerCase(Locale.ROOT);
    }
}
