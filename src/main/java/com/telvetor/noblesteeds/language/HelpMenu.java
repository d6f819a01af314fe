/*
 * Builds and sends a paged, localized help listing. PLAYER and ADMIN hold help entries, which
 * collect filters through allowed (permission plus feature and config switches) before adding a
 * section header and one formatted line per entry. line renders each entry's syntax through
 * CommandSyntax and fills the entry format. send assembles all lines, clamps the page, prints the
 * header, eight lines and the footer, and gives players clickable previous/next links when there
 * is more than one page.
 */
package com.telvetor.noblesteeds.language;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class HelpMenu {
    /**
     * id selects the language keys under help.entries, and permission is the suffix after
     * "noblesteeds.".
     */
    private record Entry(String id, String permission) {}
    private static final List<Entry> PLAYER = List.of(new Entry("base", "command"), new Entry("manage", "manage"),
            new Entry("info", "info"), new Entry("claim", "claim"), new Entry("call", "call"),
            new Entry("favorite", "favorite"), new Entry("give", "give"), new Entry("receive", "receive"),
            new Entry("rename", "rename"), new Entry("revive", "revive"), new Entry("stable", "stable"),
            new Entry("auto", "stable.auto"), new Entry("stables", "stable"), new Entry("storage", "storage"),
            new Entry("shop", "shop"), new Entry("market", "market"),
            new Entry("payout-receive", "market"));
    private static final List<Entry> ADMIN = List.of(new Entry("admin", "admin"), new Entry("tools", "admin.tools"),
            new Entry("shop-list", "admin.shop"), new Entry("shop-add", "admin.shop"), new Entry("shop-remove", "admin.shop"),
            new Entry("spawn", "admin.spawn"), new Entry("edit", "admin.edit"), new Entry("clearclaim", "admin.clearclaim"),
            new Entry("inspect", "admin.inspect"), new Entry("payouts", "admin.payouts"), new Entry("itemtemplate", "admin.shop"),
            new Entry("reload", "admin.reload"), new Entry("updatecheck", "admin.update"), new Entry("update", "admin.update"));
    private final NobleSteedsPlugin plugin;

    public HelpMenu(NobleSteedsPlugin plugin) { this.plugin = plugin; }
    /**
     * The admin section appears if the sender can see at least one admin entry.
     */
    private boolean admin(CommandSender sender) { return ADMIN.stream().anyMatch(entry -> allowed(sender, entry)); }

    /**
     * The "admin" entry needs noblesteeds.admin itself. Other entries need their own node, or for
     * admin.* nodes noblesteeds.admin as well. Feature and config switches can still hide an entry
     * the sender is permitted to use.
     */
    private boolean allowed(CommandSender sender, Entry entry) {
        if (entry.id.equals("admin")) return sender.hasPermission("noblesteeds.admin");
        if (!sender.hasPermission("noblesteeds." + entry.permission)
                && !(entry.permission.startsWith("admin.") && sender.hasPermission("noblesteeds.admin"))) return false;
        // startsWith also covers the admin shop-list, shop-add and shop-remove entries, not only
        // the player shop entry.
        if (entry.id.startsWith("shop") && !plugin.isShopFeatureUsable()) return false;
        if (entry.id.equals("shop") && !plugin.getConfig().getBoolean("shop.command-enabled", true)) return false;
        if (List.of("market", "payout-receive").contains(entry.id)
                && (!plugin.isMarketFeatureUsable() || !plugin.getConfig().getBoolean("market.command-enabled", true))) return false;
        if (entry.id.equals("storage") && (!plugin.getConfig().getBoolean("horse-storage.enabled", true)
                || !plugin.getConfig().getBoolean("horse-storage.command-enabled", true))) return false;
        if (entry.id.equals("auto") && !plugin.isAutoStableFeatureEnabled()) return false;
        return true;
    }

    private void collect(CommandSender sender, List<String> lines, List<Entry> entries, String section) {
        List<Entry> visible = entries.stream().filter(candidate -> allowed(sender, candidate)).toList();
        if (visible.isEmpty()) return;
        lines.add(plugin.getLanguageManager().get(sender, "help.section-" + section));
        // A sender with only specific admin nodes still gets the "admin" line at the top of the
        // admin section.
        if (section.equals("admin") && visible.stream().noneMatch(candidate -> candidate.id.equals("admin")))
            lines.add(line(sender, "admin"));
        for (Entry entry : visible) lines.add(line(sender, entry.id));
    }
    private String line(CommandSender sender, String id) {
        LanguageManager language = plugin.getLanguageManager();
        // A new CommandSyntax is built for every line, and each rendered line uses the sender's
        // locale.
        String command = new CommandSyntax(plugin).render(sender, language.get(sender, "help.entries." + id + ".syntax"));
        return language.get(sender, "help.entry-format").replace("%command%", command)
                .replace("%description%", language.get(sender, "help.entries." + id + ".description"));
    }

    public void send(CommandSender sender, int requestedPage, boolean adminOnly) {
        LanguageManager language = plugin.getLanguageManager(); List<String> lines = new ArrayList<>();
        if (!adminOnly) collect(sender, lines, PLAYER, "player");
        // The spacing line is added only when player lines come before it.
        if (admin(sender)) { if (!lines.isEmpty()) lines.add(language.get(sender, "help.spacing")); collect(sender, lines, ADMIN, "admin"); }
        // pages is the ceiling of lines/8, at least 1. For 19 lines, (19+7)/8 gives 3; a requested
        // page of 5 clamps to 3, and 0 clamps to 1.
        int pages = Math.max(1, (lines.size() + 7) / 8); int page = Math.max(1, Math.min(requestedPage, pages));
        sender.sendMessage(language.get(sender, "help.border")); sender.sendMessage(language.get(sender, "help.spacing"));
        sender.sendMessage(center(language.get(sender, "help.title").replace("%version%", plugin.getDescription().getVersion())));
        sender.sendMessage(center(language.get(sender, "help.subtitle"))); sender.sendMessage(language.get(sender, "help.spacing"));
        // Page 2 shows indices 8 through 15, capped at the list size.
        for (int i = (page - 1) * 8; i < Math.min(lines.size(), page * 8); i++) sender.sendMessage(lines.get(i));
        sender.sendMessage(language.get(sender, "help.spacing"));
        sender.sendMessage(language.get(sender, "help.footer").replace("%page%", Integer.toString(page)).replace("%pages%", Integer.toString(pages)));
        // Console senders get only the footer, with no clickable links.
        if (sender instanceof Player && pages > 1) {
            TextComponent navigation = new TextComponent("");
            if (page > 1) navigation.addExtra(link(sender, "previous", adminOnly, page - 1));
            navigation.addExtra(language.get(sender, "help.navigation-spacing"));
            if (page < pages) navigation.addExtra(link(sender, "next", adminOnly, page + 1));
            ((Player) sender).spigot().sendMessage(navigation);
        }
        sender.sendMessage(language.get(sender, "help.border"));
    }
    private TextComponent link(CommandSender sender, String key, boolean admin, int page) {
        TextComponent link = new TextComponent(TextComponent.fromLegacyText(plugin.getLanguageManager().get(sender, "help." + key)));
        // The link reruns help through /nsa when the admin-only listing is open, otherwise through
        // /ns, keeping the same listing.
        link.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, (admin ? "/nsa help " : "/ns help ") + page));
        return link;
    }
    /**
     * Pads the text toward a 38-character visible width, with color codes stripped before
     * measuring. A 20-character title gets 9 spaces; text over 38 characters gets none.
     */
    private String center(String text) { return " ".repeat(Math.max(0, (38 - ColorUtil.strip(text).length()) / 2)) + text; }
}
