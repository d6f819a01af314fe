/*
 * Converts user-written text into § legacy text or plain text. The text may mix & or § colour
 * codes, &#rrggbb hex codes and a limited set of MiniMessage tags. legacy and plain first check
 * whether any known tag is present. Without one, they use a regex path. With one, they hide
 * placeholders behind private-use characters, turn legacy codes into tags in parse, let
 * MiniMessage build a component, serialize it and put the placeholders back. Any runtime failure
 * in that path falls back to the regex path. replaceIsolated and activeLegacyStyle insert a styled
 * value without letting its style leak into later text.
 */
package com.telvetor.noblesteeds.util;

import com.telvetor.noblesteeds.libs.kyori.adventure.text.Component;
import com.telvetor.noblesteeds.libs.kyori.adventure.text.minimessage.MiniMessage;
import com.telvetor.noblesteeds.libs.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import com.telvetor.noblesteeds.libs.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import com.telvetor.noblesteeds.libs.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import com.telvetor.noblesteeds.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextFormatting {

    private static final Set<String> SUPPORTED_FORMATS =
            Set.of("legacy", "hex", "minimessage-visual");

    /**
     * Only colour, decoration, gradient, rainbow and reset tags are in this resolver.
     * hasFormattingTags and protectPlaceholders treat any other angle-bracket name as not a tag.
     */
    private static final TagResolver TAGS = TagResolver.resolver(StandardTags.color(),
            StandardTags.decorations(), StandardTags.gradient(), StandardTags.rainbow(),
            StandardTags.reset());
    private static final MiniMessage MINI = MiniMessage.builder().tags(TAGS).build();
    /**
     * Output writes hex colours as §x followed by six §-prefixed digits, the same form legacyCodes
     * produces.
     */
    private static final LegacyComponentSerializer LEGACY =
            LegacyComponentSerializer.builder().character('§').hexColors()
                    .useUnusualXRepeatedCharacterHexFormat().build();
    /**
     * Matches one code, case-insensitively, with either & or § as the marker. The code can be the
     * x form with six marked hex digits, the #rrggbb form, or a single colour or format character.
     */
    private static final Pattern CODES =
            Pattern.compile("(?i)[&§](?:x(?:[&§][0-9a-f]){6}|#[0-9a-f]{6}|[0-9a-fk-or])");
    private static final String[] COLORS = new String[]{"black", "dark_blue", "dark_green",
            "dark_aqua", "dark_red", "dark_purple", "gold", "gray", "dark_gray", "blue", "green",
            "aqua", "red", "light_purple", "yellow", "white"};
    /**
     * Captures a name only when it is followed by : or >, so text like "a < b" is not read as a
     * tag.
     */
    private static final Pattern MINI_TAG = Pattern.compile("</?([!?#a-zA-Z0-9_-]+)(?=[:>])");
    /**
     * Group 1 is set only for the angle-bracket form, the only form that might be a real tag.
     * %name% and {name} matches are always protected.
     */
    private static final Pattern PLACEHOLDERS =
            Pattern.compile(
                    "%[a-zA-Z_][a-zA-Z0-9_.-]*%|\\{[a-zA-Z_][a-zA-Z0-9_.-]*\\}|<([a-zA-Z_][a-zA-Z0-9_.-]*)>");

    private TextFormatting() {
    }

    public static Set<String> supportedFormats() {
        return SUPPORTED_FORMATS;
    }

    public static String legacy(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        if (!hasFormattingTags(input)) {
            // No MiniMessage tags: only legacy codes need expanding.
            return legacyCodes(input);
        }
        try {
            ProtectedInput protectedInput = protectPlaceholders(input);
            // Malformed formatting falls back to plain legacy code expansion.
            return protectedInput.restore(
                    LEGACY.serialize(parse(protectedInput.text())));
        } catch (RuntimeException invalidMiniMessage) {
            return legacyCodes(input);
        }
    }

    public static String plain(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        if (!hasFormattingTags(input)) {
            // Without tags, every legacy code is simply deleted, e.g. "&aHi" gives "Hi".
            return CODES.matcher(input).replaceAll("");
        }
        try {
            ProtectedInput protectedInput = protectPlaceholders(input);
            return protectedInput.restore(PlainTextComponentSerializer.plainText()
                    .serialize(parse(protectedInput.text())));
        } catch (RuntimeException invalidMiniMessage) {
            return CODES.matcher(input).replaceAll("");
        }
    }

    /**
     * Example: template "&aPrice: {p} left" with value "&c5" renders "§aPrice: §c5§r§a left". The
     * §r ends the value's red and the §a restores the template's green. A value without codes is
     * inserted as is. The placeholder is searched for in the rendered template.
     */
    public static String replaceIsolated(String template, String placeholder, String value) {
        String rendered = legacy(template);
        String literal = legacy(value);
        if (placeholder == null || placeholder.isEmpty()) {
            return rendered;
        }
        if (!CODES.matcher(literal).find()) {
            return rendered.replace(placeholder, literal);
        }
        // Dynamic styling must stop at its value, but surrounding authored colors should continue.
        StringBuilder replaced = new StringBuilder();
        int from = 0;
        // The value is appended to a separate builder and from moves past each match, so
        // placeholder text inside a value is never replaced again.
        for (int index; (index = rendered.indexOf(placeholder, from)) >= 0;
                from = index + placeholder.length()) {
            replaced.append(rendered, from, index).append(literal).append("§r")
                    .append(activeLegacyStyle(rendered.substring(0, index)));
        }
        return replaced.append(rendered.substring(from)).toString();
    }

    /**
     * Replays codes left to right to find the style in force at the end of prefix. For example,
     * "§c§lHi §o" gives "§c§l§o", while "§l§cHi" gives "§c" because the colour cleared the earlier
     * bold. Hex colours are returned in § form through legacyCodes.
     */
    public static String activeLegacyStyle(String prefix) {
        Matcher matcher = CODES.matcher(prefix);
        String color = "";
        StringBuilder decorations = new StringBuilder();
        while (matcher.find()) {
            String code = matcher.group().substring(1).toLowerCase(Locale.ROOT);
            if (code.equals("r")) {
                color = "";
                decorations.setLength(0);
            } else if (code.startsWith("x") || code.startsWith("#")
                    || "0123456789abcdef".contains(code)) {
                // A color starts a new run, so earlier decorations do not survive it.
                color = legacyCodes(matcher.group());
                decorations.setLength(0);
            } else if (decorations.indexOf("§" + code) < 0) {
                decorations.append('§').append(code);
            }
        }
        return color + decorations;
    }

    private static ProtectedInput protectPlaceholders(String input) {
        Matcher matcher = PLACEHOLDERS.matcher(input);
        Map<String, String> originals = new LinkedHashMap<>();
        StringBuilder safe = new StringBuilder();
        // Keys start in the Unicode private-use block at U+E000 and jump to the supplementary
        // private-use plane at U+F0000 once U+F800 is reached. Any candidate already in the input
        // is skipped, so restore cannot overwrite authored text.
        int next = 0xE000;
        while (matcher.find()) {
            String potentialTag = matcher.group(1);
            // Known formatting tags stay; other placeholders are swapped for private-use sentinels.
            if (potentialTag != null
                    && TAGS.has(potentialTag.toLowerCase(Locale.ROOT))) {
                continue;
            }
            String key;
            do {
                if (next == 0xF800) {
                    next = 0xF0000;
                }
                key = new String(Character.toChars(next++));
            } while (input.contains(key));
            // Each key is unique and absent from the input, so the order in which restore applies
            // them does not change the result.
            originals.put(key, matcher.group());
            matcher.appendReplacement(safe, Matcher.quoteReplacement(key));
        }
        matcher.appendTail(safe);
        return new ProtectedInput(safe.toString(), originals);
    }

    /**
     * restore swaps each sentinel back to its original placeholder text in the serialized output.
     */
    private record ProtectedInput(String text, Map<String, String> originals) {
        String restore(String rendered) {
            for (Map.Entry<String, String> entry : originals.entrySet()) {
                rendered = rendered.replace(entry.getKey(), entry.getValue());
            }
            return rendered;
        }
    }

    private static boolean hasFormattingTags(String input) {
        // A tag-like name counts only if the resolver knows it, so "<player>" alone keeps the
        // input on the regex path.
        Matcher matcher = MINI_TAG.matcher(input);
        while (matcher.find()) {
            if (TAGS.has(matcher.group(1).toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "&#ff0000" becomes "§x§f§f§0§0§0§0". "&x&f&f&0&0&0&0" becomes the same through the
     * & to § swap, and "&c" becomes "§c". Text between codes is copied unchanged.
     */
    private static String legacyCodes(String input) {
        Matcher codes = CODES.matcher(input);
        StringBuilder expanded = new StringBuilder();
        while (codes.find()) {
            String code = codes.group().substring(1).toLowerCase(Locale.ROOT);
            String replacement;
            if (code.charAt(0) == '#') {
                StringBuilder hex = new StringBuilder("§x");
                for (int index = 1; index < code.length(); index++) {
                    hex.append('§').append(code.charAt(index));
                }
                replacement = hex.toString();
            } else {
                replacement = "§" + code.replace('&', '§');
            }
            codes.appendReplacement(expanded, Matcher.quoteReplacement(replacement));
        }
        codes.appendTail(expanded);
        return expanded.toString();
    }

    /**
     * Rewrites each legacy code as a tag so that mixed input parses as one component. Colours are
     * preceded by <reset> so that a colour clears earlier decorations, as in legacy text. For
     * example, "&c" becomes "<reset><red>", "&l" becomes "<bold>" and "&r" becomes "<reset>".
     */
    private static Component parse(String value) {
        if (value == null || value.isEmpty()) {
            return Component.empty();
        }

        Matcher matcher = CODES.matcher(value);
        StringBuilder rendered = new StringBuilder();
        while (matcher.find()) {
            String code = matcher.group().substring(1).toLowerCase(Locale.ROOT);
            String replacement;
            if (code.charAt(0) == 'x') {
                StringBuilder hex = new StringBuilder("#");
                // For code "x§f§f§0§0§0§0" the digits sit at indexes 2, 4, 6, 8, 10 and 12, giving
                // "#ff0000".
                for (int index = 2; index < code.length(); index += 2) {
                    // Bukkit writes RGB as &x then one marked digit per pair; this keeps each RGB char.
                    hex.append(code.charAt(index));
                }
                replacement = "<reset><" + hex + ">";
            } else if (code.charAt(0) == '#') {
                // &#rrggbb maps directly to a hex color tag.
                replacement = "<reset><" + code + ">";
            } else {
                // Positions in this string match the order of COLORS, so "c" at index 12 maps to
                // "red". Any format code other than k, l, m, n or o, which here means r, gives
                // <reset>.
                int color = "0123456789abcdef".indexOf(code);
                replacement = color >= 0 ? "<reset><" + COLORS[color] + ">" : switch (code) {
                    case "k" -> "<obfuscated>";
                    case "l" -> "<bold>";
                    case "m" -> "<strikethrough>";
                    case "n" -> "<underlined>";
                    case "o" -> "<italic>";
                    default -> "<reset>";
                };
            }
            matcher.appendReplacement(rendered, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(rendered);
        return MINI.deserialize(rendered.toString());
    }
}
