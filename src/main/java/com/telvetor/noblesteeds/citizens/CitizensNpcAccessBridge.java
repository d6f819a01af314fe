/*
 * Links NobleSteeds access types to Citizens NPCs by storing the type in a NobleSteedsNpcTrait
 * attached to each NPC, so Citizens itself persists which NPC serves which type. The constructor
 * registers the trait with the Citizens trait factory before anything can attach it. Register and
 * deregister requests arrive as an untyped object or a numeric id, are narrowed to an NPC, and
 * funnel into the private NPC overloads. Those overloads change the trait, save the Citizens
 * registry and report the outcome to the admin through language keys. Lookups read the trait
 * straight from the Citizens registry, so this class keeps no copy of its own.
 */
package com.telvetor.noblesteeds.citizens;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.NpcAccessType;
import com.telvetor.noblesteeds.data.StorageNpcSelectionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.TraitInfo;

import org.bukkit.entity.Player;

public final class CitizensNpcAccessBridge implements NpcAccessBridge {

    private final NobleSteedsPlugin plugin;

    /**
     * Registers the trait during construction, so the Citizens API must already be usable when
     * this bridge is created.
     */
    public CitizensNpcAccessBridge(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
        registerTrait();
    }

    /**
     * Returns true unconditionally, in contrast to NoopNpcAccessBridge, which returns false.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void registerListeners() {
        // Each call registers a new CitizensNpcListener instance, so calling this twice makes
        // every click be handled twice.
        plugin.getServer().getPluginManager().registerEvents(
                new CitizensNpcListener(plugin), plugin
        );
    }

    @Override
    public boolean registerNpc(Player admin, NpcAccessType type, Object nativeNpc) {
        // A non-NPC object gets a message but still returns true. Both paths return true, so the
        // result does not signal success.
        if (!(nativeNpc instanceof NPC)) {
            admin.sendMessage(plugin.getLanguageManager()
                    .getPrefixed(admin, "admin.npc-select-not-npc"));
            return true;
        }
        registerNpc(admin, type, (NPC) nativeNpc);
        return true;
    }

    @Override
    public boolean deregisterNpc(Player admin, NpcAccessType type, Object nativeNpc) {
        if (!(nativeNpc instanceof NPC)) {
            admin.sendMessage(plugin.getLanguageManager()
                    .getPrefixed(admin, "admin.npc-select-not-npc"));
            return true;
        }
        deregisterNpc(admin, type, (NPC) nativeNpc);
        return true;
    }

    @Override
    public void deregisterNpc(Player admin, NpcAccessType type, int npcId) {
        // An unknown id yields null here. The reply then uses the fallback name "NPC #" plus the
        // id (for example "NPC #12"), and "NPC" stands in for a null type.
        NPC npc = CitizensAPI.getNPCRegistry().getById(npcId);
        if (npc == null) {
            admin.sendMessage(plugin.getLanguageManager()
                    .getPrefixed(admin, "admin.npc-id-not-registered")
                    .replace("%type%", type == null ? "NPC" : type.getDisplayName())
                    .replace("%id%", String.valueOf(npcId))
                    .replace("%name%", "NPC #" + npcId));
            return;
        }
        deregisterNpc(admin, type, npc);
    }

    @Override
    public boolean isRegistered(NpcAccessType type, int npcId) {
        NPC npc = CitizensAPI.getNPCRegistry().getById(npcId);
        // An NPC registered under a different type counts as not registered for this type.
        if (npc == null || !npc.hasTrait(NobleSteedsNpcTrait.class)) {
            return false;
        }

        NobleSteedsNpcTrait trait = npc.getTrait(NobleSteedsNpcTrait.class);
        return trait.getAccessType() == type;
    }

    @Override
    public List<StorageNpcSelectionManager.RegisteredNpcEntry> getAllRegisteredNpcs() {
        List<StorageNpcSelectionManager.RegisteredNpcEntry> entries = new ArrayList<StorageNpcSelectionManager.RegisteredNpcEntry>();

        // Walks every NPC in the Citizens registry and keeps only those carrying the trait. The
        // result is then re-sorted by type ordinal, then by id. Example with type A's ordinal
        // below B's: (B,3),(A,7),(A,2) becomes (A,2),(A,7),(B,3).
        for (NPC npc : CitizensAPI.getNPCRegistry().sorted()) {
            if (!npc.hasTrait(NobleSteedsNpcTrait.class)) {
                continue;
            }

            NobleSteedsNpcTrait trait = npc.getTrait(NobleSteedsNpcTrait.class);
            entries.add(new StorageNpcSelectionManager.RegisteredNpcEntry(
                    trait.getAccessType(), npc.getId(), getNpcName(npc)
            ));
        }

        entries.sort(Comparator
                .comparing((StorageNpcSelectionManager.RegisteredNpcEntry entry) -> entry.getType().ordinal())
                .thenComparingInt(StorageNpcSelectionManager.RegisteredNpcEntry::getNpcId));
        return entries;
    }

    private void registerTrait() {
        // Success is logged at info level. A failure whose message contains "already" is dropped
        // silently, and any other RuntimeException becomes a warning; neither is rethrown.
        try {
            CitizensAPI.getTraitFactory().registerTrait(TraitInfo.create(NobleSteedsNpcTrait.class)
                    .withName(NobleSteedsNpcTrait.TRAIT_NAME));
            plugin.getLogger().info("Registered optional Citizens trait: " + NobleSteedsNpcTrait.TRAIT_NAME);
        } catch (RuntimeException exception) {
            // A repeated registration (e.g. after a reload) is expected and not worth a warning
            String message = exception.getMessage() == null ? "" : exception.getMessage().toLowerCase();
            if (!message.contains("already")) {
                plugin.getLogger().warning("Could not register NobleSteeds Citizens trait: "
                        + exception.getMessage());
            }
        }
    }

    private void registerNpc(Player admin, NpcAccessType type, NPC npc) {
        // Null type or NPC returns silently with no message to the admin.
        if (type == null || npc == null) {
            return;
        }

        NobleSteedsNpcTrait trait;
        if (npc.hasTrait(NobleSteedsNpcTrait.class)) {
            trait = npc.getTrait(NobleSteedsNpcTrait.class);
            // Re-registering under the same type only reports that it exists, and skips the save.
            // An NPC holding a different type is retyped in place rather than rejected.
            if (trait.getAccessType() == type) {
                admin.sendMessage(plugin.getLanguageManager()
                        .getPrefixed(admin, "admin.npc-id-exists")
                        .replace("%type%", type.getDisplayName())
                        .replace("%id%", String.valueOf(npc.getId()))
                        .replace("%name%", getNpcName(npc)));
                return;
            }
        } else {
            trait = new NobleSteedsNpcTrait();
            npc.addTrait(trait);
        }

        // The type is set before saving so that the trait's save() writes the new id into the
        // Citizens store.
        trait.setAccessType(type);
        saveCitizensRegistry();
        admin.sendMessage(plugin.getLanguageManager()
                .getPrefixed(admin, "admin.npc-id-registered")
                .replace("%type%", type.getDisplayName())
                .replace("%id%", String.valueOf(npc.getId()))
                .replace("%name%", getNpcName(npc)));
    }

    private void deregisterNpc(Player admin, NpcAccessType type, NPC npc) {
        if (type == null || npc == null) {
            return;
        }

        // Both a missing trait and a type mismatch send the same not-registered message, so
        // deregistering under the wrong type leaves the NPC untouched.
        if (!npc.hasTrait(NobleSteedsNpcTrait.class)) {
            admin.sendMessage(plugin.getLanguageManager()
                    .getPrefixed(admin, "admin.npc-id-not-registered")
                    .replace("%type%", type.getDisplayName())
                    .replace("%id%", String.valueOf(npc.getId()))
                    .replace("%name%", getNpcName(npc)));
            return;
        }

        NobleSteedsNpcTrait trait = npc.getTrait(NobleSteedsNpcTrait.class);
        if (trait.getAccessType() != type) {
            admin.sendMessage(plugin.getLanguageManager()
                    .getPrefixed(admin, "admin.npc-id-not-registered")
                    .replace("%type%", type.getDisplayName())
                    .replace("%id%", String.valueOf(npc.getId()))
                    .replace("%name%", getNpcName(npc)));
            return;
        }

        // Removes the whole trait, which clears the NPC's access type entirely.
        npc.removeTrait(NobleSteedsNpcTrait.class);
        saveCitizensRegistry();
        admin.sendMessage(plugin.getLanguageManager()
                .getPrefixed(admin, "admin.npc-id-deregistered")
                .replace("%type%", type.getDisplayName())
                .replace("%id%", String.valueOf(npc.getId()))
                .replace("%name%", getNpcName(npc)));
    }

    private void saveCitizensRegistry() {
        try {
            // A save failure is only logged. The trait change stays in memory and the admin still
            // receives the success message.
            CitizensAPI.getNPCRegistry().saveToStore();
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Could not save Citizens NPC registry after NobleSteeds trait update: "
                    + exception.getMessage());
        }
    }

    private String getNpcName(NPC npc) {
        // Null, empty or whitespace-only names all fall back to "NPC". Other names are returned
        // trimmed.
        if (npc == null || npc.getName() == null || npc.getName().trim().isEmpty()) {
            return "NPC";
        }
        return npc.getName().trim();
    }
}
