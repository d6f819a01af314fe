// Stand-in: Bukkit's ConsoleCommandSender (written for this project from the plugin's calls; not the real API).
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
