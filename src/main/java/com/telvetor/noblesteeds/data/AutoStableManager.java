/*
 * Keeps the set of mount UUIDs with auto-stabling turned on, mirrored to the plugin's storage
 * provider. `load` replaces the set from storage, and each change saves the whole set at once.
 * When the provider is missing or unavailable, `load` leaves the set empty and saves are skipped,
 * so changes live only in memory.
 */
package com.telvetor.noblesteeds.data;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class AutoStableManager {

    private final NobleSteedsPlugin plugin;
    private final Set<UUID> enabledMounts;
    public AutoStableManager(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
        this.enabledMounts = new LinkedHashSet<>();
    }

    public void load() {
        enabledMounts.clear();
        if (plugin.getStorageProvider() == null || !plugin.getStorageProvider().isAvailable()) {
            return;
        }
        enabledMounts.addAll(plugin.getStorageProvider().loadAutoStableMounts());
    }

    public void save() {
        if (plugin.getStorageProvider() == null || !plugin.getStorageProvider().isAvailable()) {
            return;
        }
        plugin.getStorageProvider().saveAutoStableMounts(enabledMounts);
    }

    public boolean isEnabled(UUID mountUuid) {
        return mountUuid != null && enabledMounts.contains(mountUuid);
    }

    /**
     * Flips the flag and returns the new state, true when the mount is now enabled; a null id
     * returns false and changes nothing.
     */
    public boolean toggle(UUID mountUuid) {
        if (mountUuid == null) {
            return false;
        }
        boolean enabled;
        if (enabledMounts.contains(mountUuid)) {
            enabledMounts.remove(mountUuid);
            enabled = false;
        } else {
            enabledMounts.add(mountUuid);
            enabled = true;
        }
        save();
        return enabled;
    }

    /**
     * Carries the flag over to a new UUID for the same mount; storage is written only if the old
     * id was enabled.
     */
    public void moveMountUuid(UUID oldMountUuid, UUID newMountUuid) {
        if (oldMountUuid == null || newMountUuid == null || oldMountUuid.equals(newMountUuid)) {
            return;
        }
        if (enabledMounts.remove(oldMountUuid)) {
            enabledMounts.add(newMountUuid);
            save();
        }
    }

    public void clear(UUID mountUuid) {
        if (mountUuid == null) {
            return;
        }
        if (enabledMounts.remove(mountUuid)) {
            save();
        }
    }
}
