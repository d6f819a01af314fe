// Stand-in: the server's ItemMeta implementation (written for this project from the plugin's calls; not the real API).
package standin.server.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    public static StandInItemMeta copyOf(ItemMeta meta) {
        if (meta instanceof StandInItemMeta own) return own.clone();
        StandInItemMeta copy = new StandInItemMeta();
        copy.setDisplayName(meta.getDisplayName());
        copy.setLore(meta.getLore());
        return copy;
    }

    public boolean isEmpty() {
        return !hasDisplayName() && !hasLore();
    }

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }

    @Override public String getDisplayName() { return displayName; }

    @Override public void setDisplayName(String name) { displayName = name; }

    private String name() { return hasDisplayName() ? displayName : null; }

    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    @Override public List<String> getLore() { return hasLore() ? new ArrayList<>(lore) : null; }

    @Override public void setLore(List<String> lines) { lore = lines == null ? null : new ArrayList<>(lines); }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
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
        return map;
    }

    public static StandInItemMeta fromMap(Map<?, ?> map) {
        StandInItemMeta meta = new StandInItemMeta();
        if (map.get("display-name") instanceof String name) meta.displayName = name;
        if (map.get("lore") instanceof List<?> lines) meta.lore = new ArrayList<>(lines.stream().map(String::valueOf).toList());
        return meta;
    }

    @Override
    public boolean equals(Object o) {
        // Only the display name and lore are compared, since this stub keeps no other data, and an
        // empty name counts the same as no name. Bukkit's item meta equality also covers its other
        // data, such as enchantments.
        return o instanceof StandInItemMeta m && Objects.equals(name(), m.name())
                && Objects.equals(getLore(), m.getLore());
    }

    @Override
    public int hashCode() { return Objects.hash(name(), getLore()); }

    @Override
    public String toString() { return toMap().toString(); }
}
