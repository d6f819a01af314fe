/*
 * Lists a player's saved stable presets for one mount in a paged 54-slot menu, and shows a 27-slot
 * lineage view. Each menu is tagged with a Holder that carries the mount, the page and a
 * slot-to-preset map. Clicks read that Holder to go back, change page, assign a preset, delete one
 * with shift-right-click, or start a chat prompt. The next chat message is then saved as a preset
 * on the server thread, and the menu reopens at page 0.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.chat.ChatCaptureCoordinator;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.util.GuiClickUtil;
import com.telvetor.noblesteeds.util.ItemBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class StablePresetMenu implements Listener {
    /**
     * The 28 inner slots of a 54-slot inventory, rows 2 to 5 and columns 2 to 8. Their number is
     * the page size.
     */
    private static final int[] SLOTS = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };
    private final NobleSteedsPlugin plugin;
    /**
     * Maps each player to the mount awaiting a typed preset name; it is concurrent because chat()
     * can run off the server thread.
     */
    private final Map<UUID, UUID> pending = new ConcurrentHashMap<>();

    public StablePresetMenu(NobleSteedsPlugin plugin) { this.plugin = plugin; }

    public void open(Player player, UUID mount, int requestedPage) {
        if (!player.hasPermission("noblesteeds.stable")) return;
        List<String> names = plugin.getMountRecords().stables(player.getUniqueId());
        // With 30 presets, (30-1)/28 = 1, so there are pages 0 and 1; with none, (-1)/28 truncates
        // to 0 and an empty page 0 opens.
        int maxPage = Math.max(0,(names.size()-1)/SLOTS.length);
        int page = Math.max(0, Math.min(requestedPage, maxPage));
        Holder holder = new Holder(mount,page,false);
        Inventory inventory = Bukkit.createInventory(holder,54,plugin.getLanguageManager().get(player,"release.stable-title"));
        fill(inventory);
        // Page 1 of 30 presets puts indices 28 and 29 into slots 10 and 11, and names lets click()
        // map those slots back to presets.
        for(int index=page*SLOTS.length; index<Math.min(names.size(), page*SLOTS.length+SLOTS.length); index++) {
            String name = names.get(index);
            int slot = SLOTS[index-page*SLOTS.length];
            holder.names.put(slot,name);
            inventory.setItem(slot,new ItemBuilder(Material.OAK_FENCE).name(plugin.getLanguageManager().get(player,"release.stable-preset-name").replace("%name%",name)).lore(plugin.getLanguageManager().getList(player,"release.stable-preset-lore")).build());
        }
        inventory.setItem(45,new ItemBuilder(Material.BARRIER).name(plugin.getLanguageManager().get(player,"release.back")).build());
        inventory.setItem(49,new ItemBuilder(Material.EMERALD).name(plugin.getLanguageManager().get(player,"release.stable-add")).build());
        // With a single page, slots 48 and 50 keep filler panes, but clicking them still reopens
        // the menu, clamped to page 0.
        if(maxPage>0) {
            inventory.setItem(48,new ItemBuilder(Material.PAPER).name(plugin.getLanguageManager().get(player,"release.previous")).build());
            inventory.setItem(50,new ItemBuilder(Material.PAPER).name(plugin.getLanguageManager().get(player,"release.next")).build());
        }
        player.openInventory(inventory);
    }

    /**
     * Opens only for the horse's owner, and the lineage flag limits clicks in this view to the
     * back button.
     */
    public void lineage(Player player, UUID mount) {
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(mount);
        if(horse==null||!horse.getOwnerUuid().equals(player.getUniqueId())) return;
        Inventory inventory = Bukkit.createInventory(new Holder(mount,0,true),27,plugin.getLanguageManager().get(player,"release.lineage"));
        fill(inventory);
        inventory.setItem(13,new ItemBuilder(Material.BOOK).name(horse.getDisplayName()).lore(plugin.getMountRecords().lineage(player,mount)).build());
        inventory.setItem(22,new ItemBuilder(Material.BARRIER).name(plugin.getLanguageManager().get(player,"release.back")).build());
        player.openInventory(inventory);
    }

    private void fill(Inventory inventory) {
        for(int i=0;i<inventory.getSize();i++) inventory.setItem(i,new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
    }

    @EventHandler
    public void click(InventoryClickEvent event) {
        if(!GuiClickUtil.isManagedGui(event,Holder.class)) return;
        // Cancelled first so nothing can be taken out of the menu, even when the click is ignored
        // below.
        event.setCancelled(true);
        if(!GuiClickUtil.isTopInventoryClick(event,Holder.class)) return;
        if(!(event.getWhoClicked() instanceof Player player)) return;
        Holder holder = GuiClickUtil.getTopHolder(event,Holder.class);
        // Ownership is rechecked on every click because the horse may be gone, or owned by someone
        // else, while the menu is open.
        ClaimedHorse horse = plugin.getHorseStorageManager().getClaimedHorse(holder.mount);
        if(horse==null||!horse.getOwnerUuid().equals(player.getUniqueId())) {
            player.closeInventory();
            return;
        }
        int slot = event.getRawSlot();
        if(slot==45||(holder.lineage&&slot==22)) { plugin.getHorseManageMenu().open(player,holder.mount); return; }
        if(holder.lineage||!player.hasPermission("noblesteeds.stable")) return;
        // Previous on page 0 asks for page -1, and next on the last page overshoots; open() clamps
        // both back to the current page.
        if(slot==48||slot==50) { open(player,holder.mount,holder.page+(slot==48?-1:1)); return; }
        if(slot==49) {
            // The callback given to the coordinator drops this player's pending entry, which stops
            // chat() from taking their next message.
            ChatCaptureCoordinator.begin(player.getUniqueId(), () -> pending.remove(player.getUniqueId()));
            pending.put(player.getUniqueId(),holder.mount);
            player.closeInventory();
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player,"release.stable-name-prompt"));
            return;
        }
        String preset = holder.names.get(slot);
        if(preset==null) return;
        // Deleting the only preset on page 1 of 29 leaves 28, so the reopen clamps to page 0.
        if(event.isShiftClick()&&event.isRightClick()) { plugin.getMountRecords().deleteStable(player.getUniqueId(),preset); open(player,holder.mount,holder.page); return; }
        if(!plugin.getMountRecords().assign(player, horse, preset)) { player.sendMessage(plugin.getLanguageManager().getPrefixed(player,"release.invalid-input")); return; }
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player,"release.stable-assigned")); plugin.getHorseManageMenu().open(player,horse.getHorseUuid());
    }

    /**
     * Cancelled whenever the top inventory is one of these menus, even for drags confined to the
     * player's own slots.
     */
    @EventHandler public void drag(InventoryDragEvent event){ if(event.getView().getTopInventory().getHolder() instanceof Holder) event.setCancelled(true); }

    @EventHandler
    public void chat(AsyncPlayerChatEvent event) {
        // Removing the entry first means only one message is consumed per prompt.
        UUID mount = pending.remove(event.getPlayer().getUniqueId());
        if(mount==null) return;
        event.setCancelled(true);
        String input = event.getMessage().trim();
        // Saving and opening an inventory run as a server task, since Bukkit calls need the server
        // thread; by then the player may have left or lost the permission.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player player = event.getPlayer();
            if(!player.isOnline()||!player.hasPermission("noblesteeds.stable")) return;
            // Typing cancel in any letter case skips saving but still reopens the menu, and a
            // rejected name arrives as IllegalArgumentException.
            try { if(!input.equalsIgnoreCase("cancel")) plugin.getMountRecords().saveStable(player,input); }
            catch(IllegalArgumentException exception) { player.sendMessage(plugin.getLanguageManager().getPrefixed(player,"release.invalid-input")); }
            open(player,mount,0);
        });
    }

    /**
     * Without this, the first chat message after rejoining would be taken as a preset name.
     */
    @EventHandler public void quit(PlayerQuitEvent event){ pending.remove(event.getPlayer().getUniqueId()); }

    private static final class Holder implements InventoryHolder {
        private final UUID mount; private final int page; private final boolean lineage; private final Map<Integer,String> names = new HashMap<>();
        Holder(UUID mount,int page,boolean lineage){this.mount=mount;this.page=page;this.lineage=lineage;}
        @Override public Inventory getInventory(){return null;}
    }
}
