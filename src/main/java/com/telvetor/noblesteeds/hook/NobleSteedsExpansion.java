package com.telvetor.noblesteeds.hook;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.api.NobleSteedsApi;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Answers %noblesteeds_<key>% through the public API, so offline players resolve from its cache.
 */
public final class NobleSteedsExpansion extends PlaceholderExpansion {
    private final NobleSteedsPlugin plugin;
    private final NobleSteedsApi api;

    public NobleSteedsExpansion(NobleSteedsPlugin plugin, NobleSteedsApi api) {
        this.plugin = plugin;
        this.api = api;
    }

    @Override
    public String getIdentifier() {
        return "noblesteeds";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Kept across a PlaceholderAPI reload; the plugin unregisters it itself on disable.
     */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Null marks an unknown placeholder. A null player still gets the defaults, such as "0".
     */
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        return api.placeholder(player == null ? null : player.getUniqueId(), params);
    }
}
