/*
 * Decides whether breeding quality is shown for a mount type and strips the lore template lines
 * that would display it when it is not. Visibility needs the breeding-quality.enabled flag
 * (default true) and an eligible mount type. filterBreedingQuality also drops null lines and
 * always returns a new list.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.util.MountVariantUtil;

import java.util.ArrayList;
import java.util.List;

/** Shared breeding-quality visibility rules for GUI detail rows. */
final class MountLoreUtil {

    private MountLoreUtil() {
    }

    static boolean showsBreedingQuality(NobleSteedsPlugin plugin, String mountType) {
        return plugin.getConfig().getBoolean("breeding-quality.enabled", true)
                && MountVariantUtil.isBreedingQualityEligible(mountType);
    }

    static List<String> filterBreedingQuality(NobleSteedsPlugin plugin, String mountType, List<String> lines) {
        List<String> result = new ArrayList<>();
        boolean visible = showsBreedingQuality(plugin, mountType);
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            if (!visible && (line.contains("%breeding_quality_bar%")
                    || line.contains("%breeding_quality%")
                    || line.contains("%breeding%"))) {
                continue;
            }
            result.add(line);
        }
        return result;
    }
}
