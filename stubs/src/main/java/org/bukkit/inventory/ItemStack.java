// Stand-in: org.bukkit.inventory.ItemStack (written for this project from the plugin's calls; not the real API).
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.meta.ItemMeta;

import standin.server.inventory.StandInItemMeta;

public class ItemStack implements Cloneable, ConfigurationSerializable {
    static {
        ConfigurationSerialization.registerClass(ItemStack.class);
    }

    private final Material type;
    private int amount;
    private StandInItemMeta meta; // null while the item has no meta

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta (a fresh empty one if none); null for air. Changes count after setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Here air refuses even a null meta, while Bukkit accepts null for any type. For other
        // types this stub takes any meta, without Bukkit's check that the meta suits the material.
        if (type.isAir()) return false;
        meta = itemMeta == null ? null : StandInItemMeta.copyOf(itemMeta);
        return true;
    }

    /** Same type and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private StandInItemMeta metaOrNull() { return hasItemMeta() ? meta : null; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && amount == other.amount && isSimilar(other);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, metaOrNull()); }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    @Override
    public Map<String, Object> serialize() {
        // Bukkit also writes a data-version entry and stores the meta object itself. This stub
        // writes only the type, an amount other than 1, and the meta as a plain map.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.toMap());
        return map;
    }

    /** Reads serialize()'s map back; an unknown type throws IllegalArgumentException. */
    public static ItemStack deserialize(Map<String, Object> map) {
        Material type = Material.valueOf(String.valueOf(map.get("type")));
        Object amount = map.get("amount");
        ItemStack stack = new ItemStack(type, amount instanceof Number n ? n.intValue() : 1);
        if (map.get("meta") instanceof Map<?, ?> meta) stack.meta = StandInItemMeta.fromMap(meta);
        return stack;
    }
}
