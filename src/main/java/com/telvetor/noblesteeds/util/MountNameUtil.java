/*
 * Picks a random mount name from the random-mount-names.names config list. It falls back to
 * "NobleSteed" when the plugin is null, the feature is disabled (it defaults to enabled), the list
 * is empty or the picked entry is blank. Otherwise the trimmed name is returned.
 */
package com.telvetor.noblesteeds.util;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public final class MountNameUtil {
    private MountNameUtil() {
    }

    public static String getRandomName(NobleSteedsPlugin plugin) {
        if (plugin == null || !plugin.getConfig().getBoolean("random-mount-names.enabled", true)) {
            return "NobleSteed";
        }

        List<String> names = plugin.getConfig().getStringList("random-mount-names.names");
        if (names.isEmpty()) {
            return "NobleSteed";
        }

        // Each entry has an equal chance, since nextInt(size) returns 0 to size − 1; a blank pick
        // falls back instead of drawing again.
        String selectedName = names.get(ThreadLocalRandom.current().nextInt(names.size()));
        if (selectedName == null || selectedName.trim().isEmpty()) {
            return "NobleSteed";
        }

        return selectedName.trim();
    }
}
