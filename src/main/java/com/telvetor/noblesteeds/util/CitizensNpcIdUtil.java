/*
 * Detects entities carrying "NPC" metadata and extracts an integer id from it. getNpcId walks the
 * metadata values in order and returns the first id found. For each value it tries the value
 * object itself, then asInt, then the parsed asString. getDisplayName gives a plain-text name with
 * fixed fallbacks.
 */
package com.telvetor.noblesteeds.util;

import java.lang.reflect.Method;
import java.util.OptionalInt;

import org.bukkit.entity.Entity;
import org.bukkit.metadata.MetadataValue;

public final class CitizensNpcIdUtil {
    private CitizensNpcIdUtil() {
    }

    public static boolean isCitizensNpc(Entity entity) {
        return entity != null && entity.hasMetadata("NPC");
    }

    public static OptionalInt getNpcId(Entity entity) {
        if (!isCitizensNpc(entity)) {
            return OptionalInt.empty();
        }

        for (MetadataValue metadataValue : entity.getMetadata("NPC")) {
            Object value = metadataValue.value();
            // The object is tried first; a Number, a getId result or parsed text is accepted even
            // when zero or negative, unlike the asInt path below.
            OptionalInt reflectedId = readIdFromObject(value);
            if (reflectedId.isPresent()) {
                return reflectedId;
            }

            try {
                int id = metadataValue.asInt();
                // A zero or negative asInt result does not end the search; it falls through to parsing
                // the string form.
                if (id > 0) {
                    return OptionalInt.of(id);
                }
            } catch (Exception ignored) {
            }

            String asString = metadataValue.asString();
            OptionalInt parsedId = parseInt(asString);
            if (parsedId.isPresent()) {
                return parsedId;
            }
        }

        return OptionalInt.empty();
    }

    public static String getDisplayName(Entity entity) {
        if (entity == null) {
            return "Unknown";
        }

        // The custom name wins over the entity's default name. The name passes through
        // ColorUtil.color and then ColorUtil.strip; a null or blank result becomes "NPC", and
        // anything else is trimmed.
        String name = entity.getCustomName() == null ? entity.getName() : entity.getCustomName();
        String stripped = ColorUtil.strip(ColorUtil.color(name));
        if (stripped == null || stripped.trim().isEmpty()) {
            return "NPC";
        }

        return stripped.trim();
    }

    private static OptionalInt readIdFromObject(Object value) {
        if (value == null) {
            return OptionalInt.empty();
        }

        if (value instanceof Number) {
            return OptionalInt.of(((Number) value).intValue());
        }

        try {
            // Reflection looks up a public no-argument getId. A missing method, a failed call or a
            // non-Number result falls through to parsing the value's string form.
            Method getIdMethod = value.getClass().getMethod("getId");
            Object result = getIdMethod.invoke(value);
            if (result instanceof Number) {
                return OptionalInt.of(((Number) result).intValue());
            }
        } catch (Exception ignored) {
        }

        return parseInt(String.valueOf(value));
    }

    private static OptionalInt parseInt(String value) {
        if (value == null) {
            return OptionalInt.empty();
        }

        try {
            // Surrounding whitespace is trimmed before parsing, so " 12 " yields 12, while
            // non-numeric text yields empty.
            return OptionalInt.of(Integer.parseInt(value.trim()));
        } catch (NumberFormatException exception) {
            return OptionalInt.empty();
        }
    }
}
