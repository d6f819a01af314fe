/*
 * Defines the NPC operations: CitizensNpcAccessBridge implements them with Citizens traits,
 * NoopNpcAccessBridge without NPC support, and isAvailable tells them apart.
 */
package com.telvetor.noblesteeds.citizens;

import com.telvetor.noblesteeds.data.NpcAccessType;
import com.telvetor.noblesteeds.data.StorageNpcSelectionManager;

import java.util.List;

import org.bukkit.entity.Player;

public interface NpcAccessBridge {

    boolean isAvailable();

    void registerListeners();

    /**
     * Both implementations always return true from these, success or not.
     */
    boolean registerNpc(Player admin, NpcAccessType type, Object nativeNpc);

    boolean deregisterNpc(Player admin, NpcAccessType type, Object nativeNpc);

    void deregisterNpc(Player admin, NpcAccessType type, int npcId);

    boolean isRegistered(NpcAccessType type, int npcId);

    List<StorageNpcSelectionManager.RegisteredNpcEntry> getAllRegisteredNpcs();
}
