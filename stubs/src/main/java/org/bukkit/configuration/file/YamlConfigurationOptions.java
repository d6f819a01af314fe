// Stand-in: Bukkit's YamlConfigurationOptions (written for this project from the plugin's calls; not the real API).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }

    @Override
    public YamlConfigurationOptions header(String value) { super.header(value); return this; }
}
