package com.telvetor.noblesteeds.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Builds a menu item. Name and lore lines are coloured on build, so raw '&' values inserted into
 * already coloured text come out coloured too.
 */
public final class ItemBuilder {
    private final Material material;
    private String name;
    private List<String> lore;

    public ItemBuilder(Material material) {
        this.material = material;
    }

    public ItemBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the item.
     */
    public ItemBuilder lore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
        return this;
    }

    public ItemStack build() {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        if (name != null) {
            meta.setDisplayName(ColorUtil.color(name));
        }
        if (lore != null) {
            List<String> colored = new ArrayList<>(lore.size());
            for (String line : lore) {
                colored.add(ColorUtil.color(line));
            }
            meta.setLore(colored);
        }
        item.setItemMeta(meta);
        return item;
    }
}
