// Stand-in: PlaceholderAPI's static entry point (written for this project from the plugin's calls; not the real API).
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.plugins.placeholderapi.PlaceholderApiStandIn;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]+)%");

    private PlaceholderAPI() {}

    /** Replaces each %identifier_params% whose expansion is registered and answers non-null; others stay as they are. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderApiStandIn papi = PlaceholderApiStandIn.current();
        if (text == null || papi == null) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = papi.getExpansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }

    public static String setPlaceholders(Player player, String text) { return setPlaceholders((OfflinePlayer) player, text); }
}
