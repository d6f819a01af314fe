/*
 * Converts shop items between ShopItem objects and a YAML layout under items.<uuid>. read fills
 * missing fields with defaults, clamps the percent stats, floors the price at zero and turns ITEM
 * price types into an ItemCurrencyPrice through itemPrice. write emits the same field keys plus
 * file-version 2. LegacyAuxiliaryDataMigration compares write's output to detect conflicting or
 * lost items.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.shop.ShopItem;
import com.telvetor.noblesteeds.util.HorseStatEditUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

final class ShopItemCodec {

    private ShopItemCodec() {
    }

    static Map<UUID, ShopItem> read(YamlConfiguration data, double defaultPrice) {
        Map<UUID, ShopItem> items = new LinkedHashMap<>();
        ConfigurationSection itemsSection = data.getConfigurationSection("items");
        if (itemsSection == null) return items;
        for (String id : itemsSection.getKeys(false)) {
            // A key that isn't a valid UUID makes UUID.fromString throw, which aborts the whole
            // read.
            UUID uuid = UUID.fromString(id);
            String path = "items." + id + ".";
            // A missing price-type defaults to VAULT, which gives a null item price.
            ItemCurrencyPrice itemPrice = itemPrice(
                    data.getString(path + "price-type", "VAULT"),
                    data.getString(path + "item-material", ""),
                    data.getInt(path + "item-amount"));
            // The percent fields pass through HorseStatEditUtil.clampPercent, and the price
            // through Math.max, so a stored price of -5 reads as 0. A missing created-at takes the
            // current time, so two reads of the same data can differ in that field.
            items.put(uuid, new ShopItem(uuid,
                    data.getString(path + "display-name", "Unnamed Shop Mount"),
                    data.getString(path + "mount-type", "HORSE"),
                    data.getString(path + "variant-name", "BROWN"),
                    HorseStatEditUtil.clampPercent(
                            data.getDouble(path + "speed-percent", 50D)),
                    HorseStatEditUtil.clampPercent(
                            data.getDouble(path + "jump-percent", 50D)),
                    HorseStatEditUtil.clampPercent(
                            data.getDouble(path + "health-percent", 50D)),
                    HorseStatEditUtil.clampPercent(
                            data.getDouble(path + "breeding-quality", 50D)),
                    Math.max(0D, data.getDouble(path + "price", defaultPrice)),
                    itemPrice,
                    data.getBoolean(path + "enabled", true),
                    data.getLong(path + "created-at", System.currentTimeMillis())));
        }
        return items;
    }

    /**
     * Any type other than ITEM, compared case-insensitively, yields null. For ITEM, a material
     * that parses in neither form throws instead of returning null.
     */
    static ItemCurrencyPrice itemPrice(String type, String material, int amount) {
        if (!"ITEM".equalsIgnoreCase(type)) return null;
        // Try the stored material value as-is first, then combined with the stored amount.
        ItemCurrencyPrice itemPrice = ItemCurrencyPrice.parse(material);
        if (itemPrice == null) {
            itemPrice = ItemCurrencyPrice.parse(material + ":" + amount);
        }
        if (itemPrice == null) throw new IllegalStateException("Invalid stored shop item price");
        return itemPrice;
    }

    /**
     * Items are written in collection order. A null item UUID makes requireNonNull throw before
     * any of that item's fields are set.
     */
    static YamlConfiguration write(Collection<ShopItem> items) {
        YamlConfiguration data = new YamlConfiguration();
        data.set("file-version", 2);
        for (ShopItem item : items) {
            String path = "items." + Objects.requireNonNull(item.getItemId(), "Shop item UUID") + ".";
            data.set(path + "display-name", item.getDisplayName());
            data.set(path + "mount-type", item.getMountType());
            data.set(path + "variant-name", item.getVariantName());
            data.set(path + "speed-percent", item.getSpeedPercent());
            data.set(path + "jump-percent", item.getJumpPercent());
            data.set(path + "health-percent", item.getHealthPercent());
            data.set(path + "breeding-quality", item.getBreedingQuality());
            data.set(path + "price", item.getPrice());
            // The storage-value getters supply the three fields that read passes to itemPrice to
            // rebuild the price.
            data.set(path + "price-type", item.getPriceTypeStorageValue());
            data.set(path + "item-material", item.getItemMaterialStorageValue());
            data.set(path + "item-amount", item.getItemAmountStorageValue());
            data.set(path + "enabled", item.isEnabled());
            data.set(path + "created-at", item.getCreatedAt());
        }
        return data;
    }
}
