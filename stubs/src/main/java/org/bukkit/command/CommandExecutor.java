// Stand-in: Bukkit's CommandExecutor (written for this project from the plugin's calls; not the real API).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
