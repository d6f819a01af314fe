/*
 * Backends the plugin can use, parsed from config text with SQLITE as the default.
 */
package com.telvetor.noblesteeds.storage;

public enum StorageType {
    YAML,
    SQLITE,
    MYSQL;

    public static StorageType fromConfig(String value) {
        if (value == null) {
            return SQLITE;
        }

        try {
            // Trimmed and upper-cased first, so " mysql " gives MYSQL.
            return StorageType.valueOf(value.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            return SQLITE;
        }
    }
}
