/*
 * A read-only snapshot of one mount's identity, owner slot, stats and location.
 */
package com.telvetor.noblesteeds.api;

import java.util.List;
import java.util.UUID;

/** Immutable mount data; the history list is copied on construction. */
public record MountSnapshot(UUID mountId, UUID entityId, UUID ownerId, int slot, String name, String type, String variant,
                            String status, String rarity, double speed, double jump, double health,
                            Double breedingQuality, String world, double x, double y, double z, List<String> history) {

    /**
     * List.copyOf throws NullPointerException for a null history or a null entry, and returns an
     * unmodifiable list.
     */
    public MountSnapshot {
        history = List.copyOf(history);
    }
}
