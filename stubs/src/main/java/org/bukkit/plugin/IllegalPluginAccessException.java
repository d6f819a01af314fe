// Stand-in: Bukkit's IllegalPluginAccessException (written for this project from the plugin's calls; not the real API).
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
