// Stand-in: the server's InventoryView, its console print and the console's click (written for this project from the plugin's calls; not the real API).
package standin.server.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInInventoryView implements InventoryView {
    private final Player player;
    private final Inventory top;
    private final String title;

    public StandInInventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
        this.title = top instanceof StandInInventory own ? own.getTitle() : "";
    }

    @Override public Inventory getTopInventory() { return top; }

    @Override public HumanEntity getPlayer() { return player; }

    @Override public String getTitle() { return title; }

    /** The player clicks a raw slot of their open view: fires the event and returns it (null if nothing is open). */
    public static InventoryClickEvent click(Player player, int rawSlot, ClickType type) {
        InventoryView view = player.getOpenInventory();
        if (view == null) return null;
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    /** Console lines: "Title" (size), then "  SLOT MATERIAL "name" | lore | lore" for each named item of the top inventory. */
    public static List<String> render(InventoryView view) {
        Inventory inventory = view.getTopInventory();
        List<String> lines = new ArrayList<>();
        lines.add("\"" + strip(view.getTitle()) + "\" (" + inventory.getSize() + ")");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            ItemMeta meta = item == null || !item.hasItemMeta() ? null : item.getItemMeta();
            String name = meta == null || !meta.hasDisplayName() ? "" : strip(meta.getDisplayName());
            if (name.isBlank()) continue;
            StringBuilder line = new StringBuilder("  " + slot + " " + item.getType() + " \"" + name + "\"");
            if (meta.hasLore()) meta.getLore().forEach(l -> line.append(" | ").append(strip(l)));
            lines.add(line.toString());
        }
        return lines;
    }

    /** Removes § and & colour and format codes. */
    public static String strip(String text) {
        return text == null ? "" : text.replaceAll("(?i)[§&][0-9a-fk-orx]", "");
    }
}
