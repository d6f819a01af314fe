/*
 * Models an item price as one or more entries, each a material or a serialized item template with
 * a positive amount. Prices come from `of` for one material, from `parse` for stored strings, or
 * from `parseInput` for typed text checked against the config. Both parsers return null instead of
 * throwing on bad text. `toStorageValue` writes the comma-separated form that `parse` reads back,
 * and the single-item getters read only the first entry.
 */
package com.telvetor.noblesteeds.currency;

import com.telvetor.noblesteeds.util.ItemStackBase64Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

public final class ItemCurrencyPrice {

    private static final int MAX_ENTRIES = 128;

    /**
     * Never empty: `of` adds one entry and both parsers return null rather than build an empty
     * price, so the first-entry getters can safely index 0.
     */
    private final List<Entry> entries;

    private ItemCurrencyPrice(List<Entry> entries) {
        this.entries = Collections.unmodifiableList(entries);
    }

    public static ItemCurrencyPrice of(Material material, int amount) {
        if (material == null || material.isAir() || !material.isItem()) {
            throw new IllegalArgumentException("Invalid item currency material.");
        }
        if (amount <= 0) {
            throw new IllegalArgumentException("Item currency amount must be greater than zero.");
        }
        List<Entry> entries = new ArrayList<>();
        entries.add(new Entry(material, amount));
        return new ItemCurrencyPrice(entries);
    }

    public static ItemCurrencyPrice parse(String rawInput) {
        if (rawInput == null) {
            return null;
        }
        String input = rawInput.trim();
        if (input.isEmpty()) {
            return null;
        }
        // A limit of -1 keeps trailing empty tokens, so "DIAMOND:2," produces an empty last entry
        // that `parseEntry` rejects, and the whole price fails.
        String[] rawEntries = input.split(",", -1);
        if (rawEntries.length == 0 || rawEntries.length > MAX_ENTRIES) {
            return null;
        }

        List<Entry> entries = new ArrayList<>();
        for (String rawEntry : rawEntries) {
            Entry entry = parseEntry(rawEntry);
            if (entry == null) {
                return null;
            }
            entries.add(entry);
        }
        // Summed as a long so the check itself cannot overflow; two entries of 2000000000 total
        // 4000000000, which is above Integer.MAX_VALUE, so the price is rejected.
        long total = entries.stream().mapToLong(Entry::getAmount).sum();
        if (total > Integer.MAX_VALUE) {
            return null;
        }
        return entries.isEmpty() ? null : new ItemCurrencyPrice(entries);
    }

    private static Entry parseEntry(String rawEntry) {
        if (rawEntry == null) {
            return null;
        }
        String input = rawEntry.trim();
        if (input.isEmpty()) {
            return null;
        }
        // The amount is read after the last colon, so the colon of a b64 prefix stays in the left
        // part; the check requires at least one character on each side of it.
        int separatorIndex = input.lastIndexOf(':');
        if (separatorIndex <= 0 || separatorIndex >= input.length() - 1) {
            return null;
        }
        if (input.startsWith("b64:")) {
            try {
                // Index 4 skips the "b64:" prefix. The decoded array must hold exactly one non-air
                // stack, and any runtime failure while decoding or parsing the number yields null.
                ItemStack[] items = ItemStackBase64Util.deserialize(input.substring(4, separatorIndex));
                int amount = Integer.parseInt(input.substring(separatorIndex + 1));
                if (items.length != 1 || items[0] == null || items[0].getType().isAir() || amount <= 0) {
                    return null;
                }
                return new Entry(items[0], amount);
            } catch (RuntimeException invalid) {
                return null;
            }
        }

        // Normalises free-form names, so "light blue-wool:3" looks up LIGHT_BLUE_WOOL with amount
        // 3.
        String materialName = input.substring(0, separatorIndex).trim()
                .toUpperCase(Locale.ROOT)
                .replace(' ', '_')
                .replace('-', '_');
        String amountText = input.substring(separatorIndex + 1).trim();
        Material material = Material.matchMaterial(materialName);
        if (material == null || material.isAir() || !material.isItem()) {
            return null;
        }

        int amount;
        try {
            amount = Integer.parseInt(amountText);
        } catch (NumberFormatException exception) {
            return null;
        }
        if (amount <= 0) {
            return null;
        }
        return new Entry(material, amount);
    }

    public static ItemCurrencyPrice parseInput(String input, FileConfiguration config) {
        if (input == null) {
            return null;
        }
        String[] tokens = input.split(",", -1);
        // The configured entry limit is clamped to 1..128. With the default of 5, a sixth token
        // fails the price; a configured 0 still allows one entry, and 500 allows 128.
        int limit = Math.max(1, Math.min(MAX_ENTRIES, config.getInt("item-currency.item-amount", 5)));
        if (tokens.length > limit) {
            return null;
        }
        List<Entry> entries = new ArrayList<>();
        for (String token : tokens) {
            // "t:<id>:<amount>" refers to a serialized custom item stored in the config
            if (token.trim().startsWith("t:")) {
                String[] parts = token.trim().split(":");
                // The id may contain only letters, digits, underscores and hyphens, so it cannot
                // add dots or other path segments to the config key built below.
                if (parts.length != 3 || !parts[1].matches("[A-Za-z0-9_-]+")) {
                    return null;
                }
                String encoded = config.getString("item-currency.custom-items." + parts[1] + ".bytecode", "");
                try {
                    ItemStack[] decoded = ItemStackBase64Util.deserialize(encoded);
                    int amount = Integer.parseInt(parts[2]);
                    if (decoded.length != 1 || decoded[0] == null || decoded[0].getType().isAir() || amount <= 0) {
                        return null;
                    }
                    entries.add(new Entry(decoded[0], amount));
                } catch (RuntimeException invalid) {
                    return null;
                }
            } else {
                // Direct b64 entries are refused here, so in this method serialized items enter
                // only through t: references; `parse` still accepts b64 for stored values.
                if (token.trim().startsWith("b64:")) {
                    return null;
                }
                Entry entry = parseEntry(token);
                if (entry == null) {
                    return null;
                }
                entries.add(entry);
            }
        }
        return entries.isEmpty() || entries.stream().mapToLong(Entry::getAmount).sum() > Integer.MAX_VALUE
                ? null : new ItemCurrencyPrice(entries);
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public Material getMaterial() {
        return entries.get(0).getMaterial();
    }

    public int getAmount() {
        return entries.get(0).getAmount();
    }

    public ItemStack asItemStack() {
        return entries.get(0).asItemStack(getAmount());
    }

    /**
     * Produces the text that `parse` reads back, such as DIAMOND:3 for a material entry. Template
     * entries are written as "b64:" plus the encoded stack, so t: references from `parseInput` are
     * stored in that form.
     */
    public String toStorageValue() {
        StringBuilder builder = new StringBuilder();
        for (Entry entry : entries) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(entry.template == null ? entry.getMaterial().name()
                            : "b64:" + ItemStackBase64Util.serialize(new ItemStack[]{entry.template}))
                    .append(':')
                    .append(entry.getAmount());
        }
        return builder.toString();
    }

    public String getDisplayName() {
        return getDisplayName(getMaterial());
    }

    public String getDisplayText() {
        StringBuilder builder = new StringBuilder();
        for (Entry entry : entries) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(entry.displayName()).append(':').append(entry.getAmount());
        }
        return builder.toString();
    }

    /**
     * Title-cases the enum name, so LIGHT_BLUE_WOOL becomes Light Blue Wool. Empty parts from
     * doubled underscores are skipped, and the raw name is returned if nothing remains.
     */
    private static String getDisplayName(Material material) {
        String[] parts = material.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        if (builder.length() == 0) {
            return material.name();
        }
        return builder.toString();
    }

    public static final class Entry {
        private final Material material;
        private final int amount;
        private final ItemStack template;

        private Entry(Material material, int amount) {
            this.material = material;
            this.amount = amount;
            this.template = null;
        }

        /**
         * The template is cloned and set to amount 1, so later changes to the caller's stack do
         * not reach it, and `asItemStack` controls the count alone.
         */
        private Entry(ItemStack template, int amount) {
            this.material = template.getType();
            this.amount = amount;
            this.template = template.clone();
            this.template.setAmount(1);
        }

        public ItemStack asItemStack(int count) {
            ItemStack item = template == null ? new ItemStack(material) : template.clone();
            item.setAmount(count);
            return item;
        }

        /**
         * Prefers the template's custom display name and falls back to the title-cased material
         * name.
         */
        public String displayName() {
            return template != null && template.hasItemMeta() && template.getItemMeta().hasDisplayName()
                    ? template.getItemMeta().getDisplayName() : ItemCurrencyPrice.getDisplayName(material);
        }

        public Material getMaterial() {
            return material;
        }

        public int getAmount() {
            return amount;
        }
    }
}
