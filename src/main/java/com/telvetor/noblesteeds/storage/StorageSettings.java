/*
 * Reads the storage type and the MySQL connection options from the plugin config into fields, and
 * builds the YAML folder, the SQLite file and the table prefix from fixed values. The constructor
 * calls reload once, so the fields hold config values before any getter runs. Later calls to
 * reload overwrite every field from the config as it is at that moment. The getters only return
 * these cached values and read no config themselves.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Storage options read from config.yml. The YAML folder, the SQLite file and the MySQL table
 * prefix are fixed, because ConfigurationUpgrade moves legacy data to these places and prunes the
 * old keys.
 */
public final class StorageSettings {
    /**
     * Returned by getMysqlTablePrefix no matter what the config holds; no key is read for it.
     */
    private static final String MYSQL_TABLE_PREFIX = "noblesteeds_";

    private final NobleSteedsPlugin plugin;
    private StorageType storageType;
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUsername;
    private String mysqlPassword;
    private boolean mysqlUseSsl;

    public StorageSettings(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
        // Without this call every getter would return null, 0 or false until the first reload.
        reload();
    }

    /**
     * Re-reads the cached values; call after reloadConfig. Strings are never null.
     */
    public void reload() {
        FileConfiguration config = plugin.getConfig();
        // A missing key passes null to StorageType.fromConfig, which decides the type in that
        // case.
        storageType = StorageType.fromConfig(config.getString("storage.type"));
        mysqlHost = text(config, "storage.mysql.host", "localhost");
        // A port missing from the config gives 3306; nothing here checks the range.
        mysqlPort = config.getInt("storage.mysql.port", 3306);
        mysqlDatabase = text(config, "storage.mysql.database", "noblesteeds");
        mysqlUsername = text(config, "storage.mysql.username", "root");
        mysqlPassword = text(config, "storage.mysql.password", "");
        mysqlUseSsl = config.getBoolean("storage.mysql.use-ssl", false);
    }

    private static String text(FileConfiguration config, String path, String fallback) {
        // The extra null check keeps the rule that these strings are never null, even if getString
        // gives null back.
        String value = config.getString(path, fallback);
        return value == null ? fallback : value;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    public File getYamlFolder() {
        // A new File is built on each call and nothing is created on disk; with the data folder
        // plugins/NobleSteeds the YAML folder is plugins/NobleSteeds/data/yaml.
        return new File(plugin.getDataFolder(), "data/yaml");
    }

    public File getSqliteFile() {
        return new File(plugin.getDataFolder(), "data/data.sql");
    }

    public String getMysqlHost() {
        return mysqlHost;
    }

    public int getMysqlPort() {
        return mysqlPort;
    }

    public String getMysqlDatabase() {
        return mysqlDatabase;
    }

    public String getMysqlUsername() {
        return mysqlUsername;
    }

    public String getMysqlPassword() {
        return mysqlPassword;
    }

    public boolean isMysqlUseSsl() {
        return mysqlUseSsl;
    }

    public String getMysqlTablePrefix() {
        return MYSQL_TABLE_PREFIX;
    }
}
