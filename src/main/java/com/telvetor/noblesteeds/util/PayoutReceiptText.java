/*
 * Builds the receipt text sent for a mount sale payout from a configurable template. The
 * template's path depends on whether the payment was an item or money. The template is rendered to
 * § legacy text first. Then each of the four placeholders is filled with its value reduced to
 * plain single-line text, so mount names, buyer names and amounts cannot add formatting or line
 * breaks.
 */
package com.telvetor.noblesteeds.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

public final class PayoutReceiptText {

    private static final Pattern PLACEHOLDERS =
            Pattern.compile("%mount_name%|%buyer%|%payment%|%transaction_id%");

    private PayoutReceiptText() {
    }

    public static String render(ConfigurationSection config, boolean item, String fallback, String mount,
            String buyer, String payment, String transaction) {
        String path = item ? "item-currency.mailboxgui-package.message"
                : "market.send-mailboxgui-money.message";
        // A list value becomes one string with one line per entry. Otherwise the single string is
        // used, or the fallback when the path is absent.
        String template = config.isList(path) ? String.join("\n", config.getStringList(path))
                : config.getString(path, fallback);
        // Template is formatted first, so the dynamic fields are inserted as plain text and never become tags.
        Map<String, String> values = Map.of(
                "%mount_name%", literal(mount), "%buyer%", literal(buyer),
                "%payment%", literal(payment), "%transaction_id%", literal(transaction));
        Matcher matcher = PLACEHOLDERS.matcher(TextFormatting.legacy(template));
        StringBuilder receipt = new StringBuilder();
        while (matcher.find()) {
            // The pattern only matches the four keys present in values, so get never returns null.
            // quoteReplacement keeps any $ or backslash in a value literal.
            matcher.appendReplacement(receipt,
                    Matcher.quoteReplacement(values.get(matcher.group())));
        }
        return matcher.appendTail(receipt).toString();
    }

    /**
     * Strips formatting and turns carriage returns and line feeds into spaces. A null value gives
     * an empty string through plain, which also keeps Map.of from receiving a null.
     */
    private static String literal(String value) {
        return TextFormatting.plain(value).replace('\r', ' ').replace('\n', ' ')
                .replace("/n", "//n");
    }
}
