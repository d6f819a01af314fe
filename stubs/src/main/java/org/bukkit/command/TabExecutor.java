// Stand-in: Bukkit's TabExecutor (written for this project from the plugin's calls; not the real API).
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
