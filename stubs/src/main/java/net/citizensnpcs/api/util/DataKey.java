// Stand-in: Citizens' DataKey, backed by a YAML section (written for this project from the plugin's calls; not the real API).
package net.citizensnpcs.api.util;

import org.bukkit.configuration.ConfigurationSection;

public class DataKey {
    private final ConfigurationSection section;

    public DataKey(ConfigurationSection section) { this.section = section; }

    public String getString(String key, String def) { return section.getString(key, def); }

    public void setString(String key, String value) { section.set(key, value); }
}
