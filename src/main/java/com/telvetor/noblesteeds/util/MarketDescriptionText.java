/*
 * Turns a player-typed market description into wrapped display lines and checks it against limits
 * of 256 visible characters and 17 lines of 28. normalize turns the "/n" marker into a line break
 * and "//n" into the literal text "/n". validate measures the plain-text form, while render wraps
 * the formatted form. Both use wrap, which counts only visible characters toward the width.
 */
package com.telvetor.noblesteeds.util;

import java.util.ArrayList;
import java.util.List;

public final class MarketDescriptionText {
    public static final int MAX_CHARACTERS = 256;
    public static final int LINE_WIDTH = 28;
    public static final int MAX_LINES = 17;

    private MarketDescriptionText() {
    }

    /**
     * reason is one of "empty", "input", "characters", "lines" or "ok". characters and lines are 0
     * when the input was rejected before measuring.
     */
    public record Validation(boolean valid, String reason, int characters, int lines) {
    }

    public static String normalize(String raw) {
        // CRLF and lone CR endings become plain newlines before markers are scanned.
        String input = raw.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder result = new StringBuilder();

        int i = 0;
        while (i < input.length()) {
            // The escaped form is checked before "/n", so "//n" yields the text "/n"; for example,
            // "a/nb" becomes "a", a newline, then "b".
            if (input.startsWith("//n", i)) {
                result.append("/n");
                i += 3;
            } else if (input.startsWith("/n", i)) {
                result.append('\n');
                i += 2;
            } else {
                result.append(input.charAt(i++));
            }
        }

        return result.toString();
    }

    public static Validation validate(String raw) {
        if (raw == null || raw.isBlank()) return new Validation(false, "empty", 0, 0);
        if (raw.length() > 8192) return new Validation(false, "input", 0, 0);
        String plain = TextFormatting.plain(normalize(raw));
        // Newlines don't count toward the character limit. The count is in code points, so a
        // character outside the BMP counts once.
        String visible = plain.replace("\n", "");
        int count = visible.codePointCount(0, visible.length());
        int lines = wrap(plain).size();
        // Checks run in order: blank visible text, then too many characters, then at most 16 line
        // breaks and 17 wrapped lines.
        String reason = visible.isBlank() ? "empty" : count > MAX_CHARACTERS ? "characters"
                : plain.chars().filter(c -> c == '\n').count() <= 16L && lines <= MAX_LINES ? "ok" : "lines";
        return new Validation(reason.equals("ok"), reason, count, lines);
    }

    public static List<String> render(String raw) {
        // The "&e" prefix gives every line a base style; null or empty input renders no lines.
        return raw == null || raw.isEmpty() ? List.of() : wrap(TextFormatting.legacy("&e" + normalize(raw)));
    }

    /**
     * Greedy wrap by code point: a word goes on the current line while it fits in 28 visible
     * characters, and a longer word is split hard. A "§" and the character after it are copied
     * without adding width. When a line is closed, activeLegacyStyle of that line seeds the next,
     * so formatting carries across the break.
     */
    private static List<String> wrap(String text) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        int width = 0;
        for (int offset = 0; offset < text.length(); ) {
            int cp = text.codePointAt(offset);
            if (cp == '\n') {
                lines.add(line.toString().stripTrailing());
                line = new StringBuilder(TextFormatting.activeLegacyStyle(line.toString())); width = 0; offset++; continue;
            }
            StringBuilder token = new StringBuilder();
            int tokenWidth = 0;
            boolean space = Character.isWhitespace(cp);
            while (offset < text.length()) {
                cp = text.codePointAt(offset);
                if (cp == '§' && offset + 1 < text.length()) {
                    token.append(text, offset, offset + 2); offset += 2; continue;
                }
                if (cp == '\n' || Character.isWhitespace(cp) != space) break;
                // Every whitespace character, including a tab, becomes one space and counts one
                // column.
                token.appendCodePoint(space ? ' ' : cp); tokenWidth++; offset += Character.charCount(cp);
            }
            if (space) {
                // A space run is kept only mid-line and only when it fits. At a line start or on
                // overflow its spaces are dropped, but any formatting codes inside it are kept.
                if (width > 0 && width + tokenWidth <= LINE_WIDTH) { line.append(token); width += tokenWidth; }
                else for (int i = 0; i + 1 < token.length(); i++) if (token.charAt(i) == '§') { line.append(token, i, i + 2); i++; }
            } else {
                // A word that would overflow starts a new line first: at width 25, a 5-letter word
                // makes 30 > 28. A word over 28 is then split every 28 columns in the loop below.
                if (width > 0 && width + tokenWidth > LINE_WIDTH) {
                    lines.add(line.toString().stripTrailing());
                    line = new StringBuilder(TextFormatting.activeLegacyStyle(line.toString()));
                    width = 0;
                }
                for (int i = 0; i < token.length(); ) {
                    cp = token.codePointAt(i);
                    if (cp == '§' && i + 1 < token.length()) {
                        line.append(token, i, i + 2);
                        i += 2;
                        continue;
                    }
                    if (width == LINE_WIDTH) {
                        lines.add(line.toString().stripTrailing());
                        line = new StringBuilder(TextFormatting.activeLegacyStyle(line.toString()));
                        width = 0;
                    }
                    line.appendCodePoint(cp);
                    width++;
                    i += Character.charCount(cp);
                }
            }
        }
        // The last line is added if it holds text or codes, or if the text ended in a newline,
        // which keeps a trailing empty line.
        if (width > 0 || !line.isEmpty() || text.endsWith("\n")) lines.add(line.toString().stripTrailing());
        return List.copyOf(lines);
    }
}
