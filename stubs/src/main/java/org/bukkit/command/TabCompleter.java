// Stand-in: Bukkit's TabCompleter (written for this project from the plugin's calls; not the real API).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
