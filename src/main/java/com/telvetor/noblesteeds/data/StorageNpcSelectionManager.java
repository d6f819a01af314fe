/*
 * Holds each admin's pending NPC click-selection and passes the resulting register or deregister
 * request to the plugin's NPC access bridge. A start method records the NPC type and mode under
 * the player's UUID. The next NPC handed to tryHandleClickedNpc uses up that selection, or
 * cancelSelection discards it. Registration lookups go straight to the bridge, and the overloads
 * without a type use NpcAccessType.STORAGE.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.entity.Player;

public final class StorageNpcSelectionManager {

    private enum SelectionMode {
        REGISTER,
        DEREGISTER
    }

    private final NobleSteedsPlugin plugin;

    /**
     * Immutable record of one registered NPC, holding its access type, numeric id and name as
     * listed by the bridge.
     */
    public static final class RegisteredNpcEntry {
        private final NpcAccessType type;
        private final int npcId;
        private final String npcName;

        public RegisteredNpcEntry(NpcAccessType type, int npcId, String npcName) {
            this.type = type;
            this.npcId = npcId;
            this.npcName = npcName;
        }

        public NpcAccessType getType() { return type; }
        public int getNpcId() { return npcId; }
        public String getNpcName() { return npcName; }
    }

    /**
     * Holds at most one selection per player; starting a new one replaces the previous one
     * whatever its type or mode.
     */
    private final ConcurrentMap<UUID, PendingSelection> pendingSelections = new ConcurrentHashMap<>();

    public StorageNpcSelectionManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void startRegisterSelection(Player player) {
        startRegisterSelection(player, NpcAccessType.STORAGE);
    }

    public void startRegisterSelection(Player player, NpcAccessType type) {
        if (player == null || type == null) {
            return;
        }

        // When the bridge is unavailable nothing is recorded, so a later click is not intercepted.
        if (!plugin.getNpcAccessBridge().isAvailable()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.citizens-required"));
            return;
        }

        pendingSelections.put(player.getUniqueId(), new PendingSelection(type, SelectionMode.REGISTER));
        // Closing the inventory lets the player click an NPC in the world straight away.
        player.closeInventory();
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, type.getRegisterStartKey()));
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.npc-select-cancel-hint"));
    }

    public void startDeregisterSelection(Player player) {
        startDeregisterSelection(player, NpcAccessType.STORAGE);
    }

    public void startDeregisterSelection(Player player, NpcAccessType type) {
        if (player == null || type == null) {
            return;
        }

        if (!plugin.getNpcAccessBridge().isAvailable()) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.citizens-required"));
            return;
        }

        pendingSelections.put(player.getUniqueId(), new PendingSelection(type, SelectionMode.DEREGISTER));
        player.closeInventory();
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, type.getDeregisterStartKey()));
        player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.npc-select-cancel-hint"));
    }

    public boolean hasPendingSelection(Player player) {
        return player != null && pendingSelections.containsKey(player.getUniqueId());
    }

    public NpcAccessType getPendingSelectionType(Player player) {
        if (player == null) {
            return null;
        }
        PendingSelection pendingSelection = pendingSelections.get(player.getUniqueId());
        return pendingSelection == null ? null : pendingSelection.getType();
    }

    /**
     * Returns the cancelled type, or null when nothing was pending, in which case no message is
     * sent.
     */
    public NpcAccessType cancelSelection(Player player) {
        if (player == null) {
            return null;
        }

        PendingSelection pendingSelection = pendingSelections.remove(player.getUniqueId());
        if (pendingSelection != null) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "admin.npc-select-cancelled")
                    .replace("%type%", pendingSelection.getType().getDisplayName()));
            return pendingSelection.getType();
        }
        return null;
    }

    public boolean tryHandleClickedNpc(Player player, Object nativeNpc) {
        if (player == null || nativeNpc == null) {
            return false;
        }

        // The selection is removed before the permission check, so a click without admin-tools
        // permission still uses it up. Returns false only when no selection was pending; a
        // permission failure returns true, and otherwise the bridge's result is returned.
        PendingSelection pendingSelection = pendingSelections.remove(player.getUniqueId());
        if (pendingSelection == null) {
            return false;
        }

        if (!plugin.hasAdminToolsPermission(player)) {
            player.sendMessage(plugin.getLanguageManager().getPrefixed(player, "general.no-permission"));
            return true;
        }

        if (pendingSelection.getMode() == SelectionMode.REGISTER) {
            return plugin.getNpcAccessBridge().registerNpc(player, pendingSelection.getType(), nativeNpc);
        }

        return plugin.getNpcAccessBridge().deregisterNpc(player, pendingSelection.getType(), nativeNpc);
    }

    public void deregisterNpc(Player player, int npcId) {
        deregisterNpc(player, NpcAccessType.STORAGE, npcId);
    }

    public void deregisterNpc(Player player, NpcAccessType type, int npcId) {
        // The bridge's result is not passed back to the caller.
        plugin.getNpcAccessBridge().deregisterNpc(player, type, npcId);
    }

    public List<Integer> getRegisteredIds() {
        return getRegisteredIds(NpcAccessType.STORAGE);
    }

    /**
     * Filters the bridge's full listing by reference equality on the type, so a null type matches
     * only entries whose type is null.
     */
    public List<Integer> getRegisteredIds(NpcAccessType type) {
        List<Integer> ids = new ArrayList<>();
        for (RegisteredNpcEntry entry : getAllRegisteredNpcs()) {
            if (entry.getType() == type) {
                ids.add(entry.getNpcId());
            }
        }
        return ids;
    }

    public boolean isRegistered(NpcAccessType type, int npcId) {
        return plugin.getNpcAccessBridge().isRegistered(type, npcId);
    }

    public List<RegisteredNpcEntry> getAllRegisteredNpcs() {
        return plugin.getNpcAccessBridge().getAllRegisteredNpcs();
    }

    /**
     * Holds the type and mode chosen when the selection started, which are read back when the
     * click arrives.
     */
    private static final class PendingSelection {
        private final NpcAccessType type;
        private final SelectionMode mode;

        private PendingSelection(NpcAccessType type, SelectionMode mode) {
            this.type = type;
            this.mode = mode;
        }

        private NpcAccessType getType() {
            return type;
        }

        private SelectionMode getMode() {
            return mode;
        }
    }
}
