// Stand-in: a minimal Plugin for the other plugins' stand-ins (written for this project from the plugin's calls; not the real API).
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A name, a version, an enabled flag, a data folder under plugins/ and a config.yml there; no jar, so no resources. */
public class StandInPlugin implements Plugin {
    private final StandInServer server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    public StandInPlugin(StandInServer server, String name, String version) {
        this.server = server;
        this.description = new PluginDescriptionFile(name, version, getClass().getName());
        this.dataFolder = new File(server.getPluginsFolder(), name);
        this.logger = server.createLogger(name);
    }

    void setEnabledFlag(boolean value) { enabled = value; }

    @Override
    public String getName() { return description.getName(); }

    @Override
    public PluginDescriptionFile getDescription() { return description; }

    @Override
    public File getDataFolder() { return dataFolder; }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    @Override
    public InputStream getResource(String filename) { return null; }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config of " + getName(), e);
        }
    }

    @Override
    public void saveDefaultConfig() {
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + getName());
    }

    @Override
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    @Override
    public StandInServer getServer() { return server; }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }

    @Override
    public String toString() { return description.getFullName(); }
}
