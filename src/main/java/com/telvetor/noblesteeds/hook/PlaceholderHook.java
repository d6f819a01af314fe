/*
 * Registers one NobleSteeds PlaceholderAPI expansion for the hook's lifetime and fills
 * placeholders in text for a given player.
 */
package com.telvetor.noblesteeds.hook;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.api.NobleSteedsApi;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/** PlaceholderAPI expansion owner and resolver for NobleSteeds tokens. */
public final class PlaceholderHook {
    private final NobleSteedsExpansion expansion;

    public PlaceholderHook(NobleSteedsPlugin plugin, NobleSteedsApi api) {
        expansion = new NobleSteedsExpansion(plugin, api);
        // A false register result aborts construction, so a constructed hook always holds a
        // registered expansion until close runs.
        if(!expansion.register()) throw new IllegalStateException(
            "NobleSteeds placeholder identifier is already registered");
    }

    public void close() { expansion.unregister(); }

    public String parse(Player player, String value) {
        return PlaceholderAPI.setPlaceholders(player, value);
    }
}
