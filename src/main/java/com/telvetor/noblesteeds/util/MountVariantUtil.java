/*
 * Turns mount names typed by users into supported horse-family entity types and spawn egg
 * materials, and reads or writes a mount's colour variant. parseVariant is the shared parser that
 * getSpawnEgg feeds. It accepts either an entity type name or a horse colour name, and a colour
 * name means a plain horse. getVariantName and applyVariant work as a pair: one stores a colour
 * name as text and the other sets it back on an entity.
 */
package com.telvetor.noblesteeds.util;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Llama;

public final class MountVariantUtil {

    private MountVariantUtil() {
    }

    /**
     * Null or unknown input falls back to the horse egg. For example, " white " becomes "WHITE",
     * parses as HORSE and gives HORSE_SPAWN_EGG, while "trader_llama" gives
     * TRADER_LLAMA_SPAWN_EGG.
     */
    public static Material getSpawnEgg(String mountType) {
        String normalized = mountType == null ? null : mountType.trim().toUpperCase(Locale.ROOT);
        EntityType entityType = parseVariant(normalized);
        if (entityType == null || !isSupported(entityType)) {
            return Material.HORSE_SPAWN_EGG;
        }
        // The isSupported check above limits this valueOf to the seven horse-family types, each of
        // which has a matching TYPE_SPAWN_EGG material.
        return Material.valueOf(entityType.name() + "_SPAWN_EGG");
    }

    public static boolean isSupported(EntityType entityType) {
        if (entityType == null) {
            return false;
        }
        return switch (entityType) {
            case HORSE,
                 DONKEY,
                 MULE,
                 LLAMA,
                 TRADER_LLAMA,
                 SKELETON_HORSE,
                 ZOMBIE_HORSE -> true;
            default -> false;
        };
    }

    public static boolean isBreedingQualityEligible(AbstractHorse mount) {
        return mount != null && isBreedingQualityEligible(mount.getType());
    }

    /**
     * Accepts only exact entity type names after trimming and upper-casing. A colour name such as
     * "white" therefore gives false here, even though parseVariant reads it as a horse. Unknown
     * names are caught and also give false.
     */
    public static boolean isBreedingQualityEligible(String mountType) {
        if (mountType == null) {
            return false;
        }
        try {
            return isBreedingQualityEligible(EntityType.valueOf(mountType.trim().toUpperCase()));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static boolean isBreedingQualityEligible(EntityType entityType) {
        if (entityType == null) {
            return false;
        }
        return switch (entityType) {
            case HORSE, DONKEY, LLAMA, TRADER_LLAMA -> true;
            default -> false;
        };
    }

    /**
     * Explicit type names are checked first, then any Horse.Color name. The literal "HORSE" is
     * checked last because it is not a colour name. Anything else, such as "camel", fails all
     * three checks and gives null.
     */
    public static EntityType parseVariant(String input) {
        if (input == null) {
            return null;
        }
        String normalized = input.trim().toUpperCase();
        if (normalized.equals("TRADER_LLAMA")) {
            return EntityType.TRADER_LLAMA;
        }
        if (normalized.equals("SKELETON_HORSE")) {
            return EntityType.SKELETON_HORSE;
        }
        if (normalized.equals("ZOMBIE_HORSE")) {
            return EntityType.ZOMBIE_HORSE;
        }
        if (normalized.equals("DONKEY")) {
            return EntityType.DONKEY;
        }
        if (normalized.equals("MULE")) {
            return EntityType.MULE;
        }
        if (normalized.equals("LLAMA")) {
            return EntityType.LLAMA;
        }
        try {
            Horse.Color.valueOf(normalized);
            return EntityType.HORSE;
        } catch (IllegalArgumentException ignored) {
            // Not a horse color name.
        }
        return normalized.equals("HORSE") ? EntityType.HORSE : null;
    }

    public static String getMountType(AbstractHorse mount) {
        if (mount == null || mount.getType() == null) {
            return "HORSE";
        }
        return mount.getType().name();
    }

    /**
     * Horses and llamas report their colour name, with "BROWN" when no colour is set. Other mounts
     * report their entity type name, e.g. "MULE", which applyVariant leaves untouched because such
     * mounts are neither Horse nor Llama.
     */
    public static String getVariantName(AbstractHorse mount) {
        if (mount == null) {
            return "HORSE";
        }
        if (mount instanceof Horse horse) {
            Horse.Color color = horse.getColor();
            return color == null ? "BROWN" : color.name();
        }
        if (mount instanceof Llama llama) {
            Llama.Color color = llama.getColor();
            return color == null ? "BROWN" : color.name();
        }
        return mount.getType().name();
    }

    /**
     * A null mount or null variant changes nothing. A variant that is not a valid colour name for
     * the mount's kind leaves the entity's current colour in place.
     */
    public static void applyVariant(AbstractHorse mount, String mountType, String variant) {
        if (mount == null) {
            return;
        }
        if (mount instanceof Horse horse && variant != null) {
            try {
                horse.setColor(Horse.Color.valueOf(variant.trim().toUpperCase()));
            } catch (IllegalArgumentException ignored) {
                // Keep entity default.
            }
        }
        if (mount instanceof Llama llama && variant != null) {
            try {
                llama.setColor(Llama.Color.valueOf(variant.trim().toUpperCase()));
            } catch (IllegalArgumentException ignored) {
                // Keep entity default.
            }
        }
    }

    /**
     * Fixed text for usage messages. Every entry is a name parseVariant accepts, and the colour
     * names all resolve to HORSE.
     */
    public static String getSpawnUsageVariants() {
        return "horse, white, creamy, chestnut, brown, black, gray, dark_brown, donkey, mule, llama, trader_llama, skeleton_horse, zombie_horse";
    }
}
