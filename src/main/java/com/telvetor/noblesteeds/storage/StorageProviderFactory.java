/*
 * Picks the provider implementation for a StorageType, and the one-argument form uses the type
 * from the plugin's storage settings.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

public final class StorageProviderFactory {

    private StorageProviderFactory() {
    }

    public static StorageProvider create(NobleSteedsPlugin plugin) {
        return create(plugin, plugin.getStorageSettings().getStorageType());
    }

    public static StorageProvider create(NobleSteedsPlugin plugin, StorageType storageType) {
        if (storageType == StorageType.YAML) {
            return new YamlStorageProvider(plugin);
        }
        if (storageType == StorageType.SQLITE) {
            return new SqliteStorageProvider(plugin);
        }
        if (storageType == StorageType.MYSQL) {
            return new MysqlStorageProvider(plugin);
        }
        // Any other value, including null, falls back to SQLite, the same default
        // StorageType.fromConfig uses.
        return new SqliteStorageProvider(plugin);
    }
}
