// Stand-in: Bukkit's AnimalTamer (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    String getName();

    UUID getUniqueId();
}
