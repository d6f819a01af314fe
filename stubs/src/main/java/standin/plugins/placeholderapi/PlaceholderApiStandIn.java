// Stand-in: the PlaceholderAPI plugin holding the registered expansions (written for this project from the plugin's calls; not the real API).
package standin.plugins.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import standin.server.StandInPlugin;
import standin.server.StandInServer;

public class PlaceholderApiStandIn extends StandInPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public PlaceholderApiStandIn(StandInServer server) { super(server, "PlaceholderAPI", "2.11.6"); }

    /** The enabled PlaceholderAPI stand-in of the current server, or null. */
    public static PlaceholderApiStandIn current() {
        return Bukkit.getServer() != null && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderApiStandIn p
                && p.isEnabled() ? p : null;
    }

    public PlaceholderExpansion getExpansion(String identifier) { return expansions.get(identifier.toLowerCase(Locale.ROOT)); }

    public boolean register(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }
}
