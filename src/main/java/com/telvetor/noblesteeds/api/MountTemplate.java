/*
 * Describes a mount to create and normalises its type and variant.
 */
package com.telvetor.noblesteeds.api;

import java.util.Locale;
import java.util.Objects;

/** Validated template describing a mount to create. */
public record MountTemplate(String type, String variant, String name, double speed, double jump, double health,
                            Double breedingQuality) {

    /**
     * type and name must be non-null. type is upper-cased with Locale.ROOT, and a null variant
     * becomes BROWN, so ("horse", null) becomes ("HORSE", "BROWN").
     */
    public MountTemplate {
        Objects.requireNonNull(type);
        Objects.requireNonNull(name);
        type = type.toUpperCase(Locale.ROOT);
        variant = variant == null ? "BROWN" : variant.toUpperCase(Locale.ROOT);
    }
}
