/*
 * Opening the horse market hands the player straight to the market browse menu.
 */
package com.telvetor.noblesteeds.gui;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public final class HorseMarketMenu implements Listener {

    private final NobleSteedsPlugin plugin;

    public HorseMarketMenu(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        plugin.getMarketBrowseMenu().open(player);
    }
}
