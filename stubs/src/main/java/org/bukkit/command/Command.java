// Stand-in: Bukkit's Command (written for this project from the plugin's calls; not the real API).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String usage;
    private String permission;
    private String permissionMessage;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
        this.usage = "/" + name;
    }

    /** By default: names of online players that start with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Unlike Bukkit, this stub neither skips players the sender cannot see nor sorts the
        // names.
        List<String> names = new ArrayList<>();
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(java.util.Locale.ROOT);
        for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase(java.util.Locale.ROOT).startsWith(last)) names.add(p.getName());
        }
        return names;
    }

    public String getName() { return name; }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) { this.usage = usage == null ? "/" + name : usage; return this; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public Command setPermissionMessage(String message) { this.permissionMessage = message; return this; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }

    /** True when the sender may run it; otherwise tells the sender why not. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        // Unlike Bukkit, an empty message is still sent here and the default is not coloured red.
        target.sendMessage(permissionMessage != null ? permissionMessage.replace("<permission>", permission)
                : "I'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is a mistake.");
        return false;
    }
}
