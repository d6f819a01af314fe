/*
 * Reads and writes YAML data documents and flattens them into comparable maps. read returns an
 * empty configuration when the file is missing and wraps load errors. write saves to a temp file
 * in the same directory and moves it over the target, preferring an atomic move. values lists leaf
 * paths in key order and is used for equality checks during migration.
 */
package com.telvetor.noblesteeds.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/** File helpers for YAML data documents. */
final class DataDocumentIO {

    private DataDocumentIO() {
    }

    static YamlConfiguration read(File file) {
        YamlConfiguration data = new YamlConfiguration();
        try {
            if (file.exists()) data.load(file);
            return data;
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load persistent data: " + file.getName(), exception);
        }
    }

    static void write(File file, YamlConfiguration data) {
        Path temporary = null;
        try {
            Files.createDirectories(file.toPath().toAbsolutePath().getParent());
            // The temp file sits in the target's own directory so the move stays on one file
            // system, which an atomic move needs.
            temporary = Files.createTempFile(file.toPath().toAbsolutePath().getParent(),
                    file.getName(), ".tmp");
            data.save(temporary.toFile());
            try {
                Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Could not persist data: " + file.getName(), exception);
        } finally {
            // After a successful move the temp path no longer exists, so this only removes
            // leftovers from a failure. Errors while deleting are ignored so they don't replace
            // the original exception.
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Section paths are skipped, so a: {b: 1} yields only a.b=1. Two documents compare equal when
     * their leaf paths and values match, in the same key order.
     */
    static Map<String, Object> values(YamlConfiguration data) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : data.getKeys(true)) {
            if (!data.isConfigurationSection(key)) values.put(key, data.get(key));
        }
        return values;
    }
}
