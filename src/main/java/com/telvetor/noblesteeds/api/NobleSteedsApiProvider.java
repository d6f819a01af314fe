/*
 * Returns the registered NobleSteedsApi, or an empty Optional when the services manager has none.
 */
package com.telvetor.noblesteeds.api;

import java.util.Optional;

import org.bukkit.Bukkit;

public final class NobleSteedsApiProvider {

    private NobleSteedsApiProvider() {
    }

    public static Optional<NobleSteedsApi> get() {
        return Optional.ofNullable(Bukkit.getServicesManager().load(NobleSteedsApi.class));
    }
}
