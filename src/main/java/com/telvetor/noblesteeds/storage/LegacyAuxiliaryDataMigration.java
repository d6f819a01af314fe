/*
 * Moves legacy YAML files from data/ into the active StorageProvider. For each DataDocument that
 * has a file, run merges it into the provider's copy, backs up the file, then saves, reloads and
 * compares leaf values. Only after that does archive delete the file. shop.yml goes through the
 * same steps using ShopItemCodec, with a conflict check per item. Any conflict or mismatch throws
 * and leaves the legacy file in place.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.shop.ShopItem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/** Moves legacy data files into the active storage provider, keeping verified backups. */
public final class LegacyAuxiliaryDataMigration {

    private LegacyAuxiliaryDataMigration() {
    }

    public static void run(NobleSteedsPlugin plugin, StorageProvider provider) throws Exception {
        for (DataDocument document : DataDocument.values()) {
            Path source = plugin.getDataFolder().toPath().resolve("data/" + document.getFileName());
            if (!Files.exists(source)) continue;
            YamlConfiguration legacy = DataDocumentIO.read(source.toFile());
            YamlConfiguration merged = merge(provider.loadDataDocument(document), legacy);
            Path backup = backup(plugin, source);
            provider.saveDataDocument(document, merged);
            // Reloading from the provider verifies what was actually stored, not just the
            // in-memory merge.
            YamlConfiguration persisted = provider.loadDataDocument(document);
            if (!DataDocumentIO.values(merged).equals(DataDocumentIO.values(persisted))) {
                throw new IllegalStateException("Legacy data verification failed: "
                        + document.getFileName());
            }
            // archive is reached only after verification, and it deletes the source only if the
            // source still matches its backup.
            archive(source, backup);
            plugin.getLogger().info("Migrated " + document.getFileName() + " into "
                    + provider.getStorageType() + " storage; backup preserved.");
        }

        Path legacyShop = plugin.getDataFolder().toPath().resolve("data/shop.yml");
        if (!Files.exists(legacyShop)) return;
        Map<UUID, ShopItem> legacyItems = ShopItemCodec.read(DataDocumentIO.read(legacyShop.toFile()),
                plugin.getConfig().getDouble("shop.default-price", 1000.0D));
        // Active items take precedence. A legacy item with the same UUID must encode to identical
        // values or migration stops, and new UUIDs are appended after the active ones.
        Map<UUID, ShopItem> merged = new LinkedHashMap<>(provider.loadShopItems());
        for (Map.Entry<UUID, ShopItem> entry : legacyItems.entrySet()) {
            ShopItem current = merged.get(entry.getKey());
            if (current != null && !DataDocumentIO.values(ShopItemCodec.write(List.of(current)))
                    .equals(DataDocumentIO.values(ShopItemCodec.write(List.of(entry.getValue()))))) {
                throw new IllegalStateException("Legacy shop data conflicts with active storage: "
                        + entry.getKey());
            }
            merged.putIfAbsent(entry.getKey(), entry.getValue());
        }
        Path backup = backup(plugin, legacyShop);
        provider.saveShopItems(merged.values());
        // Both sides are encoded with ShopItemCodec so the comparison uses the same leaf layout.
        YamlConfiguration persisted = ShopItemCodec.write(provider.loadShopItems().values());
        if (!DataDocumentIO.values(ShopItemCodec.write(merged.values()))
                .equals(DataDocumentIO.values(persisted))) {
            throw new IllegalStateException("Legacy shop verification failed");
        }
        archive(legacyShop, backup);
        plugin.getLogger().info("Migrated shop.yml into " + provider.getStorageType()
                + " storage; backup preserved.");
    }

    /**
     * Returns current plus legacy's leaf values. It throws when a legacy path holds a different
     * existing value, when current has a section where legacy has a leaf, or when a legacy path
     * lies below an existing current leaf. For example, current a=1 and legacy a.b=2 fails at a.
     */
    static YamlConfiguration merge(YamlConfiguration current, YamlConfiguration legacy)
            throws Exception {
        YamlConfiguration merged = new YamlConfiguration();
        // The copy goes through a YAML string, so setting values on merged leaves current
        // unchanged.
        merged.loadFromString(current.saveToString());
        Map<String, Object> existing = DataDocumentIO.values(current);
        for (Map.Entry<String, Object> entry : DataDocumentIO.values(legacy).entrySet()) {
            String path = entry.getKey();
            if (existing.containsKey(path)
                    && !Objects.equals(existing.get(path), entry.getValue())) {
                throw new IllegalStateException("Legacy persistent data conflicts with active storage: "
                        + path);
            }
            if (merged.isConfigurationSection(path)) {
                throw new IllegalStateException("Legacy data shape conflicts: " + path);
            }
            String parent = path;
            while (parent.contains(".")) {
                parent = parent.substring(0, parent.lastIndexOf('.'));
                if (existing.containsKey(parent)) {
                    throw new IllegalStateException("Legacy data shape conflicts: " + parent);
                }
            }
            merged.set(path, entry.getValue());
        }
        return merged;
    }

    /**
     * The file name carries the SHA-256 of the content. Different contents of the same file get
     * separate backups, and an existing backup of identical content is reused.
     */
    private static Path backup(NobleSteedsPlugin plugin, Path source) throws Exception {
        String hash = HexFormat.of().formatHex(MessageDigest
                .getInstance("SHA-256").digest(Files.readAllBytes(source)));
        Path target = plugin.getDataFolder().toPath().resolve(
                "backups/storage-provider-migration/" + hash + "-" + source.getFileName());
        Files.createDirectories(target.getParent());
        if (!Files.exists(target)) Files.copy(source, target);
        if (Files.mismatch(source, target) != -1) {
            throw new IllegalStateException("Legacy backup verification failed");
        }
        return target;
    }

    private static void archive(Path source, Path backup) throws Exception {
        // If the file changed after it was backed up, it is kept instead of deleted.
        if (Files.mismatch(source, backup) != -1) {
            throw new IllegalStateException("Legacy data changed during migration; original retained");
        }
        Files.delete(source);
    }
}
