/*
 * Carries one share grant as a fixed link from a horse UUID to a player UUID, with that player's
 * name. HorseShareManager uses it to load grants from storage and save them back.
 */
package com.telvetor.noblesteeds.data;

import java.util.UUID;

public final class HorseShareEntry {
    private final UUID horseUuid;
    private final UUID playerUuid;
    private final String playerName;

    public HorseShareEntry(UUID horseUuid, UUID playerUuid, String playerName) {
        this.horseUuid = horseUuid;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
    }

    public UUID getHorseUuid() {
        return horseUuid;
    }

    public UUID getPlayerUuid() {
        return playerUuid;
    }

    public String getPlayerName() {
        return playerName;
    }
}
