/*
 * Implements NpcAccessBridge without any NPC support. It reports itself unavailable, registers no
 * listeners, and returns false or an empty list from lookups. Every register or deregister request
 * is answered with the citizens-required message.
 */
package com.telvetor.noblesteeds.citizens;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.NpcAccessType;
import com.telvetor.noblesteeds.data.StorageNpcSelectionManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public final class NoopNpcAccessBridge implements NpcAccessBridge {

    private final NobleSteedsPlugin plugin;

    public NoopNpcAccessBridge(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void registerListeners() {
    }

    @Override
    public boolean registerNpc(Player admin, NpcAccessType type, Object nativeNpc) {
        sendMissingCitizens(admin);
        return true;
    }

    @Override
    public boolean deregisterNpc(Player admin, NpcAccessType type, Object nativeNpc) {
        sendMissingCitizens(admin);
        return true;
    }

    @Override
    public void deregisterNpc(Player admin, NpcAccessType type, int npcId) {
        sendMissingCitizens(admin);
    }

    @Override
    public boolean isRegistered(NpcAccessType type, int npcId) {
        return false;
    }

    @Override
    public List<StorageNpcSelectionManager.RegisteredNpcEntry> getAllRegisteredNpcs() {
        // A new mutable list is returned on each call.
        return new ArrayList<StorageNpcSelectionManager.RegisteredNpcEntry>();
    }

    private void sendMissingCitizens(Player player) {
        // A null player is ignored here instead of throwing.
        if (player == null) return;
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.citizens-required"));
    }
}
