// Stand-in: the server's ItemMeta implementation (written for this project from the plugin's calls; not the real API).
package standin.server.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);

    public static StandInItemMeta copyOf(ItemMeta meta) {
        if (meta instanceof StandInItemMeta own) return own.clone();
        StandInItemMeta copy = new StandInItemMeta();
        copy.setDisplayName(meta.getDisplayName());
        copy.setLore(meta.getLore());
        copy.setCustomModelData(meta.hasCustomModelData() ? meta.getCustomModelData() : null);
        copy.flags.addAll(meta.getItemFlags());
        return copy;
    }

    public boolean isEmpty() {
        return !hasDisplayName() && !hasLore() && customModelData == null && flags.isEmpty();
    }

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }

    @Override public String getDisplayName() { return displayName; }

    @Override public void setDisplayName(String name) { displayName = name; }

    private String name() { return hasDisplayName() ? displayName : null; }

    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override public List<String> getLore() { return hasLore() ? new ArrayList<>(lore) : null; }

    @Override public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("no custom model data");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer data) { customModelData = data; }

    @Override public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }

    @Override public void removeItemFlags(ItemFlag... remove) { List.of(remove).forEach(flags::remove); }

    @Override public Set<ItemFlag> getItemFlags() { return EnumSet.copyOf(flags); }

    @Override public boolean hasItemFlag(ItemFlag flag) { return flags.contains(flag); }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Plain serialisable values only (Strings, Integers, ArrayLists), for ItemStack.serialize(). */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (hasDisplayName()) map.put("display-name", displayName);
        if (hasLore()) map.put("lore", new ArrayList<>(lore));
        if (customModelData != null) map.put("custom-model-data", customModelData);
        if (!flags.isEmpty()) map.put("flags", new ArrayList<>(flags.stream().map(Enum::name).toList()));
        return map;
    }

    public static StandInItemMeta fromMap(Map<?, ?> map) {
        StandInItemMeta meta = new StandInItemMeta();
        if (map.get("display-name") instanceof String name) meta.displayName = name;
        if (map.get("lore") instanceof List<?> lines) meta.lore = new ArrayList<>(lines.stream().map(String::valueOf).toList());
        if (map.get("custom-model-data") instanceof Number n) meta.customModelData = n.intValue();
        if (map.get("flags") instanceof List<?> names) names.forEach(f -> meta.flags.add(ItemFlag.valueOf(String.valueOf(f))));
        return meta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(name(), m.name())
                && Objects.equals(getLore(), m.getLore()) && Objects.equals(customModelData, m.customModelData)
                && flags.equals(m.flags);
    }

    @Override
    public int hashCode() { return Objects.hash(name(), getLore(), customModelData, flags); }

    @Override
    public String toString() { return toMap().toString(); }
}
