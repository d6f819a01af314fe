// Stand-in: Bukkit's CommandSender (written for this project from the plugin's calls; not the real API).
package org.bukkit.command;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();
}
