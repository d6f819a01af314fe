package com.telvetor.noblesteeds.util;

/**
 * Short names for the formatting in TextFormatting.
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Legacy codes, hex codes and MiniMessage colour tags to '§' text; null gives "".
     */
    public static String color(String input) {
        return TextFormatting.legacy(input);
    }

    /**
     * Removes every colour and format code, leaving the visible text; null gives "".
     */
    public static String strip(String input) {
        return TextFormatting.plain(input);
    }
}
