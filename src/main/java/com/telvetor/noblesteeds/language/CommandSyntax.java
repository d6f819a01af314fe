/*
 * Translates command words between canonical English tokens and per-locale display words. ROUTES
 * maps the canonical words already typed to the sub-command words allowed next. normalize walks
 * the arguments left to right, turning localized words back into canonical ones and extending the
 * route as it goes. complete suggests both forms for the last argument, and render localizes a
 * syntax line for display. Each path resolves translations through display, which uses the
 * sender's locale from locale.
 */
package com.telvetor.noblesteeds.language;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.util.ColorUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class CommandSyntax {
    /**
     * Keys are space-joined canonical paths, with "" as the root. For example, after "admin shop"
     * only list, add and remove are recognised. Any path not listed yields an empty set, so later
     * words there are never translated.
     */
    private static final Map<String, Set<String>> ROUTES = Map.ofEntries(
            Map.entry("", words("help manage info claim call set give receive rename revive stable stables shop market storage admin")),
            Map.entry("admin", words("help tools reload clearclaim shop spawn edit inspect payouts updatecheck update storage itemtemplate")),
            Map.entry("admin shop", words("list add remove")),
            Map.entry("admin payouts", words("paid retry")),
            Map.entry("admin update", words("confirm")),
            Map.entry("admin storage", words("current convert")),
            Map.entry("admin itemtemplate", words("save list delete")),
            Map.entry("set", words("favorite")),
            Map.entry("market", words("receive")),
            Map.entry("stable", words("set send unset auto")),
            Map.entry("stables", words("save delete assign list")),
            Map.entry("storage", words("store restore")));
    private final NobleSteedsPlugin plugin;

    public CommandSyntax(NobleSteedsPlugin plugin) { this.plugin = plugin; }
    private static Set<String> words(String input) { return Set.of(input.split(" ")); }

    /**
     * The client locale is adopted only if it maps to a supported non-English locale or is itself
     * an English variant. An unsupported client locale therefore keeps the configured default
     * rather than forcing English.
     */
    public String locale(CommandSender sender) {
        String code = plugin.getConfig().getString("locale.command-syntax.default", "en");
        if (sender instanceof Player && plugin.getConfig().getBoolean("locale.command-syntax.auto-detect-player-locale", true)) {
            String client = ((Player) sender).getLocale();
            if (client != null && (!LanguageManager.supportedLocale(client).equals("en") || client.toLowerCase(Locale.ROOT).startsWith("en"))) code = client;
        }
        return LanguageManager.supportedLocale(code);
    }
    private String display(CommandSender sender, String canonical) {
        String value = plugin.getLanguageManager().getForLocale(locale(sender), "command-syntax.words." + canonical);
        // Falls back to the canonical word when the translation is missing or blank, or when it
        // contains a space or a dot, so a display word always stays a single argument.
        return value == null || value.isBlank() || value.contains(" ") || value.contains(".") ? canonical : value;
    }

    public String[] normalize(CommandSender sender, String[] original) {
        // Works on a copy, so the caller's array is left unchanged.
        String[] result = original.clone();
        String route = "";
        for (int index = 0; index < result.length; index++) {
            Set<String> allowed = ROUTES.getOrDefault(route, Set.of());
            // An exact lowercase match is tried first. Otherwise each allowed token is compared
            // case-insensitively against both its canonical and its localized form.
            if (allowed.contains(result[index].toLowerCase(Locale.ROOT))) result[index] = result[index].toLowerCase(Locale.ROOT);
            else for (String token : allowed) if (result[index].equalsIgnoreCase(token) || result[index].equalsIgnoreCase(display(sender, token))) { result[index] = token; break; }
            // Flags are translated only under admin routes; for example "--" plus the localized
            // word for price becomes "--price".
            if (result[index].startsWith("--") && route.startsWith("admin")) {
                for (String flag : List.of("v", "s", "j", "h", "b", "p", "n", "price", "name")) {
                    if (result[index].equalsIgnoreCase("--" + display(sender, flag))) { result[index] = "--" + flag; break; }
                }
            }
            // The route grows with whatever the argument became, even a free value such as a
            // player name. Such a route is not in ROUTES, so no later argument is translated.
            route = route.isEmpty() ? result[index] : route + " " + result[index];
        }
        // on/off and confirm sit at value positions that no route covers, so they are matched by
        // position instead.
        if (result.length == 4 && result[0].equals("stable") && result[1].equals("auto")) {
            for (String value : List.of("on", "off")) if (result[3].equalsIgnoreCase(display(sender, value))) result[3] = value;
        }
        if (result.length == 5 && result[0].equals("admin") && result[1].equals("payouts") && Set.of("paid", "retry").contains(result[2])
                && result[4].equalsIgnoreCase(display(sender, "confirm"))) result[4] = "confirm";
        return result;
    }

    public List<String> complete(CommandSender sender, String[] expanded, String prefix, List<String> canonical) {
        // The route is every argument but the last; for example ["admin","shop","a"] gives "admin
        // shop".
        String route = String.join(" ", Arrays.copyOf(expanded, Math.max(0, expanded.length - 1)));
        Set<String> allowed = ROUTES.getOrDefault(route, Set.of());
        Set<String> values = new LinkedHashSet<>();
        for (String token : canonical) {
            values.add(token);
            if (allowed.contains(token)) values.add(display(sender, token));
            if (token.startsWith("--")) values.add("--" + display(sender, token.substring(2)));
        }
        // The LinkedHashSet keeps the caller's order and drops duplicates where a translation
        // equals its canonical word. The prefix match ignores case.
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))).toList();
    }

    public String render(CommandSender sender, String syntax) {
        String rendered = ColorUtil.color(syntax);
        Set<String> tokens = new HashSet<>();
        // Collects every sub-command word from all routes, so a word is translated wherever it
        // appears in the syntax.
        ROUTES.values().forEach(tokens::addAll);
        // Translate whole tokens preceded by whitespace and followed by whitespace, a color code or the end
        for (String token : tokens) rendered = rendered.replaceAll("(?<=\\s)" + Pattern.quote(token) + "(?=\\s|§|$)",
                Matcher.quoteReplacement(display(sender, token)));
        // Placeholders are swapped only inside {} or [] and only when a non-blank translation
        // exists.
        for (String argument : List.of("mount", "player", "name", "variant", "price", "page", "uuid", "id")) {
            String value = plugin.getLanguageManager().getForLocale(locale(sender), "command-syntax.arguments." + argument);
            if (value != null && !value.isBlank()) rendered = rendered.replace("{" + argument + "}", "{" + value + "}").replace("[" + argument + "]", "[" + value + "]");
        }
        return rendered;
    }
}
