// Stand-in: Bukkit's PluginCommand (written for this project from the plugin's calls; not the real API).
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
        this.executor = owner;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException here; this stub tells the sender and returns true.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return true;
        }
        if (!testPermission(sender)) return true;
        boolean ok;
        // Bukkit wraps any Throwable in a CommandException; this stub wraps only runtime
        // exceptions.
        try {
            ok = executor.onCommand(sender, this, label, args);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), e);
        }
        if (!ok && !getUsage().isEmpty()) for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        if (completer != null) result = completer.onTabComplete(sender, this, alias, args);
        else if (executor instanceof TabCompleter t) result = t.onTabComplete(sender, this, alias, args);
        return result == null ? super.tabComplete(sender, alias, args) : result;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owner : executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public Plugin getPlugin() { return owner; }
}
