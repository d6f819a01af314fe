// Stand-in: Bukkit's ConfigurationOptions (written for this project from the plugin's calls; not the real API).
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    public boolean copyDefaults() { return copyDefaults; }

    public ConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
}
