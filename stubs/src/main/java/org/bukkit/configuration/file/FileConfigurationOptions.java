// Stand-in: Bukkit's FileConfigurationOptions (written for this project from the plugin's calls; not the real API).
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.bukkit.configuration.ConfigurationOptions;

/** Header and footer comment lines (null = blank line), written above and below the keys. */
public class FileConfigurationOptions extends ConfigurationOptions {
    private List<String> header = new ArrayList<>();
    private List<String> footer = new ArrayList<>();

    @Override
    public FileConfigurationOptions copyDefaults(boolean value) { super.copyDefaults(value); return this; }

    public List<String> getHeader() { return header; }

    public FileConfigurationOptions setHeader(List<String> lines) { header = lines == null ? new ArrayList<>() : new ArrayList<>(lines); return this; }

    public List<String> getFooter() { return footer; }

    public FileConfigurationOptions setFooter(List<String> lines) { footer = lines == null ? new ArrayList<>() : new ArrayList<>(lines); return this; }

    public FileConfigurationOptions header(String value) { header = value == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split("\n", -1))); return this; }
}
