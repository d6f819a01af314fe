/*
 * Keeps a set of released mount UUIDs whose vanilla ownership still has to be cleared, saved as a
 * string list in the released-mount cleanup data document. markReleased clears a loaded mount at
 * once and queues one that is not loaded. clearIfPending finishes the job when the queued mount is
 * handed in later. Each change to the set is followed by save.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.storage.DataDocument;
import com.telvetor.noblesteeds.util.HorseEntityUtil;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AbstractHorse;

public final class ReleasedMountCleanupManager {

    private final NobleSteedsPlugin plugin;
    /**
     * LinkedHashSet keeps insertion order, so the saved list keeps a stable order across saves.
     */
    private final Set<UUID> pendingCleanup = new LinkedHashSet<>();

    public ReleasedMountCleanupManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        pendingCleanup.clear();
        YamlConfiguration data = plugin.getStorageProvider().loadDataDocument(DataDocument.RELEASED_MOUNT_CLEANUP);
        for (String value : data.getStringList("pending-cleanup")) {
            // UUID.fromString throws IllegalArgumentException on a malformed entry, which ends the
            // load at that entry.
            pendingCleanup.add(UUID.fromString(value));
        }
    }

    public void save() {
        YamlConfiguration data = new YamlConfiguration();
        data.set("pending-cleanup", pendingCleanup.stream()
                .map(UUID::toString)
                .toList());
        plugin.getStorageProvider().saveDataDocument(DataDocument.RELEASED_MOUNT_CLEANUP, data);
    }

    public void markReleased(UUID mountUuid) {
        if (mountUuid == null) {
            return;
        }

        AbstractHorse loadedMount = HorseEntityUtil.findLoadedMount(mountUuid);
        if (loadedMount != null) {
            clearVanillaOwner(loadedMount);
            // The remove covers a mount that was queued earlier and is now loaded; save runs even
            // if the UUID was never queued.
            pendingCleanup.remove(mountUuid);
            save();
            return;
        }

        // add returns false for a UUID that is already queued, so a duplicate skips the write.
        if (pendingCleanup.add(mountUuid)) {
            save();
        }
    }

    public boolean isPending(UUID mountUuid) {
        return mountUuid != null && pendingCleanup.contains(mountUuid);
    }

    public boolean clearIfPending(AbstractHorse mount) {
        if (mount == null) {
            return false;
        }

        UUID mountUuid = mount.getUniqueId();
        if (!pendingCleanup.contains(mountUuid)) {
            return false;
        }

        clearVanillaOwner(mount);
        pendingCleanup.remove(mountUuid);
        save();
        return true;
    }

    public void clearVanillaOwner(AbstractHorse mount) {
        if (mount == null) {
            return;
        }

        // The mount stays tamed but has no owner, and the plugin's claim tags are removed from it.
        mount.setOwner(null);
        mount.setTamed(true);
        HorseEntityUtil.clearClaimedMountTags(plugin, mount);
    }
}
