/*
 * Collects a seller's price for one horse as a per-player draft that can hold both a money amount
 * and an item-currency price. When both currencies are enabled, it shows a 45-slot page for
 * setting each part. When only one currency is on, open skips the page and starts that currency's
 * text input in MarketPriceInputManager. Clicks on the page hand the horse UUID stored in the
 * holder to the input manager to set items, set money, or submit. Drafts are kept per player UUID
 * and cleared on back or quit.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.language.LanguageManager;
import com.telvetor.noblesteeds.util.ItemBuilder;
import com.telvetor.noblesteeds.util.MountVariantUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Combined-currency price page. */
public final class MarketPriceMenu implements Listener {
    private final NobleSteedsPlugin plugin;
    /**
     * At most one draft per player; starting on a different horse replaces the old draft.
     */
    private final Map<UUID, Draft> drafts = new HashMap<>();
    public MarketPriceMenu(NobleSteedsPlugin plugin){this.plugin=plugin;}

    /**
     * money starts at 0 and items at null; the page shows a null items value with the ui.not-set
     * text.
     */
    public static final class Draft { public final UUID horse; public double money; public ItemCurrencyPrice items; private Draft(UUID h){horse=h;} }
    /**
     * Reuses the existing draft only when it belongs to the same horse; otherwise a fresh empty
     * draft replaces it, and the earlier values are lost.
     */
    public Draft draft(Player p, UUID horse){ Draft d=drafts.get(p.getUniqueId()); if(d==null||!d.horse.equals(horse)){d=new Draft(horse);drafts.put(p.getUniqueId(),d);} return d; }
    public void clear(Player p){drafts.remove(p.getUniqueId());}
    /**
     * Combined mode needs both the vault economy and the item-currency flag, which defaults to
     * off.
     */
    public boolean isCombined(){return plugin.getEconomyHook().isVaultCurrencyEnabled() && plugin.getConfig().getBoolean("item-currency.enabled",false);}

    public void open(Player player, UUID horse, double suggestedPrice){
        if(!plugin.isMarketFeatureUsable()){player.sendMessage(plugin.getLanguageManager().getPrefixed(player,"ui.currency-disabled"));return;}
        // The draft is taken before the mode check, so even the single-currency path resets a
        // draft that belonged to another horse.
        Draft d = draft(player,horse);
        if(!isCombined()){
            if(plugin.getEconomyHook().isVaultCurrencyEnabled())plugin.getMarketPriceInputManager().startPriceInput(player,horse);
            else plugin.getMarketPriceInputManager().startItemCurrencyInput(player,horse);
            return;
        }
        ClaimedHorse h=plugin.getHorseStorageManager().getClaimedHorse(horse);
        // Returns without a message when the horse record is missing or owned by someone else.
        if(h==null||!h.getOwnerUuid().equals(player.getUniqueId()))return;
        LanguageManager l=plugin.getLanguageManager();
        Inventory inv=Bukkit.createInventory(new PriceHolder(horse),45,l.get(player,"gui.market-price-title"));
        // Every slot starts as a pane; slots 4, 20, 24 and 40 are then overwritten with the active
        // items.
        for(int i=0;i<45;i++)inv.setItem(i,new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build());
        inv.setItem(4,new ItemBuilder(MountVariantUtil.getSpawnEgg(h.getMountType())).name(h.getDisplayName()).lore(l.getList(player,"ui.price-overview").stream().map(x->x.replace("%money%",plugin.getEconomyHook().format(d.money)).replace("%items%",d.items==null?l.get(player,"ui.not-set"):d.items.getDisplayText())).toList()).build());
        inv.setItem(20,new ItemBuilder(Material.DIAMOND).name(l.get(player,"ui.set-items")).lore(List.of(d.items==null?l.get(player,"ui.not-set"):d.items.getDisplayText())).build());
        inv.setItem(24,new ItemBuilder(Material.EMERALD).name(l.get(player,"ui.set-money").replace("%currency%",plugin.getEconomyHook().currencyLabel(player))).lore(List.of(plugin.getEconomyHook().format(d.money))).build());
        inv.setItem(40,new ItemBuilder(Material.BARRIER).name(l.get(player,"ui.back")).build());
        player.openInventory(inv);
    }
    @EventHandler public void click(InventoryClickEvent e){
        // The page is recognised only by its holder type on the top inventory.
        if(!(e.getView().getTopInventory().getHolder() instanceof PriceHolder)||!(e.getWhoClicked() instanceof Player p))return;
        e.setCancelled(true);
        // Raw slots outside 0..44 belong to the player's own inventory or the area outside the
        // window; they stay cancelled but do nothing.
        if(e.getRawSlot()<0||e.getRawSlot()>=45)return;
        PriceHolder holder=(PriceHolder)e.getView().getTopInventory().getHolder();
        // Back discards the draft; clicking the horse icon in slot 4 submits the current draft.
        if(e.getRawSlot()==40){clear(p);plugin.getMarketListSourceMenu().open(p);}
        else if(e.getRawSlot()==20)plugin.getMarketPriceInputManager().startItemCurrencyInput(p,holder.horse);
        else if(e.getRawSlot()==24)plugin.getMarketPriceInputManager().startPriceInput(p,holder.horse);
        else if(e.getRawSlot()==4)plugin.getMarketPriceInputManager().submit(p,holder.horse);
    }
    /**
     * Removing the draft on quit keeps the map from holding entries for players who are offline.
     */
    @EventHandler public void quit(PlayerQuitEvent e){clear(e.getPlayer());}
    private static final class PriceHolder implements InventoryHolder{private final UUID horse;private PriceHolder(UUID h){horse=h;}public Inventory getInventory(){return null;}}
}
