package com.telvetor.noblesteeds.util;

import java.util.Locale;

/**
 * One lore line for a 0 to 100 rating: the label, a bar of ten cells and the value.
 */
public final class StatBarUtil {
    private static final int CELLS = 10;

    private StatBarUtil() {
    }

    /**
     * Example: ("&bSpeed", 74.6, "&b") gives "§bSpeed §8[§b■■■■■■■§7□□□§8] §f74.6%". The value is
     * clamped to 0..100, and NaN draws an empty bar showing 0.0.
     */
    public static String buildLore(String label, double value, String colorCode) {
        double safe = Double.isFinite(value) ? Math.max(0.0D, Math.min(100.0D, value)) : 0.0D;
        int filled = (int) Math.round(safe / 10.0D);
        String bar = "&8[" + (colorCode == null ? "" : colorCode) + "■".repeat(filled)
                + "&7" + "□".repeat(CELLS - filled) + "&8]";
        String text = (label == null || label.isEmpty() ? "" : label + " ") + bar
                + " &f" + String.format(Locale.US, "%.1f", safe) + "%";
        return ColorUtil.color(text);
    }
}
