// Stand-in: Bukkit's OfflinePlayer (written for this project from the plugin's calls; not the real API).
package org.bukkit;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Player;

public interface OfflinePlayer extends AnimalTamer {
    boolean isOnline();

    Player getPlayer();

    boolean hasPlayedBefore();
}
