// Stand-in: a minimal Plugin for the other plugins' stand-ins (written for this project from the plugin's calls; not the real API).
package standin.server;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A name, a version, an enabled flag and a data folder under plugins/. */
public class StandInPlugin implements Plugin {
    private final StandInServer server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private volatile boolean enabled;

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
    public StandInServer getServer() { return server; }

    @Override
    public boolean isEnabled() { return enabled; }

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
