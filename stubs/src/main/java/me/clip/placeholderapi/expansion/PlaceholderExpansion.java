// Stand-in: PlaceholderAPI's PlaceholderExpansion (written for this project from the plugin's calls; not the real API).
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import standin.plugins.placeholderapi.PlaceholderApiStandIn;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    /** False when PlaceholderAPI is absent or the identifier is taken. */
    public boolean register() {
        PlaceholderApiStandIn papi = PlaceholderApiStandIn.current();
        return papi != null && papi.register(this);
    }

    public boolean unregister() {
        PlaceholderApiStandIn papi = PlaceholderApiStandIn.current();
        return papi != null && papi.unregister(this);
    }

    /** Answers one placeholder's params (the text after "identifier_"); null leaves the placeholder as it is. */
    public String onRequest(OfflinePlayer player, String params) { return null; }
}
