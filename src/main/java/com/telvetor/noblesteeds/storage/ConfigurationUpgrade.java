/*
 * Brings config.yml up to config-version 3 and moves legacy storage into the fixed data folder
 * layout. At version 3 or higher, run only syncs selected sections through syncSelectedSections.
 * Otherwise it backs up the config and copies YAML, SQLite and sidecar files with migrateDirectory
 * and migrateFile. When the legacy prefix differs, it also renames MySQL tables with migrateMysql.
 * It then remaps legacy keys, prunes legacy sections and fills missing defaults. Both paths
 * reorder payout message keys, save through a temporary file moved over config.yml, and reload the
 * plugin configuration so later reads see the upgraded file.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Upgrades the plugin configuration and migrates legacy storage locations. */
public final class ConfigurationUpgrade {

    private ConfigurationUpgrade() {
    }

    /**
     * Exceptions propagate to the caller. Because config.yml is replaced only at the end, a
     * failure during migration leaves the original config untouched, while files already copied
     * stay where they were copied.
     */
    public static void run(NobleSteedsPlugin plugin) throws Exception {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = new YamlConfiguration();
        config.load(configFile);
        // A missing config-version counts as 1, so a file without the key takes the full upgrade
        // path.
        int version = config.getInt("config-version", 1);
        if (version >= 3) {
            syncSelectedSections(plugin, configFile, config);
            return;
        }
        // The backup name carries the current version, for example config-v2.yml. An existing
        // backup is never overwritten, so a rerun after a failure keeps the first copy.
        Path backup = plugin.getDataFolder().toPath().resolve(
                "backups/upgrade-2.0.0/config-v" + config.getInt("config-version", 0) + ".yml");
        Files.createDirectories(backup.getParent());
        if (!Files.exists(backup)) Files.copy(configFile.toPath(), backup);

        // Legacy locations come from the old storage keys, and resolve anchors relative values at
        // the data folder. The default data/yaml therefore resolves to the same path as newYaml,
        // and migrateDirectory returns without copying.
        Path oldYaml = resolve(plugin, config.getString("storage.yaml.folder", "data/yaml"));
        Path newYaml = plugin.getDataFolder().toPath().resolve("data/yaml");
        migrateDirectory(oldYaml, newYaml);
        // When the configured SQLite file already resolves to data/data.sql, migrateFile sees
        // identical paths and does nothing.
        migrateFile(resolve(plugin, config.getString("storage.sqlite.file", "data/data.sql")),
                plugin.getDataFolder().toPath().resolve("data/data.sql"));
        // Carry SQLite sidecar files forward together with the database.
        for (String suffix : List.of("-wal", "-shm", "-journal")) {
            Path oldDb = resolve(plugin, config.getString("storage.sqlite.file", "data/data.sql"));
            // The suffix is appended to the full path string, so a database at .../old.db is
            // paired with .../old.db-wal. Sidecars that don't exist are skipped by migrateFile.
            migrateFile(Path.of(oldDb + suffix), plugin.getDataFolder().toPath()
                    .resolve("data/data.sql" + suffix));
        }
        // Characters other than letters, digits and underscores become underscores, for example
        // ns-prod. becomes ns_prod_. With the default prefix there is nothing to rename, and MySQL
        // is not contacted at all.
        String oldPrefix = config.getString("storage.mysql.table-prefix", "noblesteeds_")
                .replaceAll("[^A-Za-z0-9_]", "_");
        if (!"noblesteeds_".equals(oldPrefix)) migrateMysql(config, oldPrefix);

        // Copy legacy options to their new keys before pruning the legacy sections.
        if (config.contains("horse-storage.manage-button-enabled")) {
            // Each legacy value is copied only if its key is present, so an absent legacy key
            // never overwrites a value already at the new key.
            config.set("horse-storage.manage-menu-icon.enabled",
                    config.getBoolean("horse-storage.manage-button-enabled"));
        }
        if (config.contains("storage-npc.citizens.registered-ids")) {
            config.set("horse-storage.npc.registered-ids",
                    config.get("storage-npc.citizens.registered-ids"));
        }
        if (config.contains("storage-npc.citizens.enabled")) {
            config.set("horse-storage.npc.enabled",
                    config.getBoolean("storage-npc.citizens.enabled"));
        }
        // A non-section value at this path is dropped, so default keys under it can later be added
        // as a section.
        if (!config.isConfigurationSection("horse-storage.manage-menu-icon")) {
            config.set("horse-storage.manage-menu-icon", null);
        }
        // Pruning must follow the copies above or the legacy values would be lost. Under
        // storage.mysql only table-prefix is removed, so the connection settings stay.
        config.set("horse-storage.manage-button-enabled", null);
        config.set("storage-npc", null);
        config.set("storage.yaml", null);
        config.set("storage.sqlite", null);
        config.set("storage.mysql.table-prefix", null);

        // Add missing defaults and default comments without overwriting existing values.
        try (InputStream reader = plugin.getResource("config.yml")) {
            if (reader == null) throw new IllegalStateException("Default configuration is missing");
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(reader, StandardCharsets.UTF_8));
            // getKeys(true) lists every nested path. Section paths are skipped for values so only
            // leaves are added, and an existing value is never replaced. Default comments, where
            // present, overwrite the user's comments on the same key.
            for (String key : defaults.getKeys(true)) {
                if (!defaults.isConfigurationSection(key) && !config.contains(key)) {
                    config.set(key, defaults.get(key));
                }
                if (!defaults.getComments(key).isEmpty()) {
                    config.setComments(key, defaults.getComments(key));
                }
            }
        }
        // The version is set before saving so the next start takes the version 3 branch.
        config.set("config-version", 3);
        orderPayoutMessages(config);
        // The config is saved to a sibling temp file first, then moved over config.yml. If saving
        // throws, config.yml is left as it was.
        Path temp = configFile.toPath().resolveSibling("config-upgrade.tmp");
        config.save(temp.toFile());
        Files.move(temp, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // reloadConfig makes the plugin's cached configuration pick up the rewritten file.
        plugin.reloadConfig();
        plugin.getLogger().info("Configuration upgraded to 2.0.0; legacy data sources preserved and migrated.");
    }

    /** Adds missing default keys and comments for the synced sections, keeping existing values. */
    private static void syncSelectedSections(NobleSteedsPlugin plugin, File configFile,
                                                  YamlConfiguration config) throws Exception {
        // changed tracks whether anything differs. An already up-to-date file is neither backed up
        // nor rewritten.
        boolean changed = false;
        try (InputStream reader = plugin.getResource("config.yml")) {
            if (reader == null) throw new IllegalStateException("Default configuration is missing");
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.load(new InputStreamReader(reader, StandardCharsets.UTF_8));
            // The first pass adds only missing leaf keys accepted by syncKey, and leaves existing
            // values as they are.
            for (String key : defaults.getKeys(true)) {
                if (!syncKey(key) || defaults.isConfigurationSection(key) || config.contains(key)) continue;
                config.set(key, defaults.get(key));
                changed = true;
            }
            // The second pass replaces comments on synced keys whenever they differ from the
            // defaults, so a comment is cleared when the default has none.
            for (String key : defaults.getKeys(true)) {
                if (!syncKey(key) || config.getComments(key).equals(defaults.getComments(key))) continue;
                config.setComments(key, defaults.getComments(key));
                changed = true;
            }
        }
        // Reordering alone is enough to trigger a save.
        changed |= orderPayoutMessages(config);
        if (!changed) return;

        // The backup path is fixed, so only the first sync that changes something is backed up.
        // Later syncs keep that copy.
        Path backup = plugin.getDataFolder().toPath().resolve("backups/breeding-quality-2.0.0/config.yml");
        Files.createDirectories(backup.getParent());
        if (!Files.exists(backup)) Files.copy(configFile.toPath(), backup);
        Path temp = configFile.toPath().resolveSibling("config-upgrade.tmp");
        config.save(temp.toFile());
        Files.move(temp, configFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        plugin.reloadConfig();
    }

    /**
     * Prefix matches take whole subtrees, for example breeding-quality.enabled. Because of the
     * trailing dot, the section key breeding-quality itself does not match. The two payout message
     * keys match exactly.
     */
    private static boolean syncKey(String key) {
        return key.startsWith("breeding-quality.")
                || key.startsWith("api.")
                || key.startsWith("placeholderapi.")
                || key.equals("item-currency.mailboxgui-package.message")
                || key.equals("market.send-mailboxgui-money.message");
    }

    /**
     * For each payout section holding both from and message, the direct keys are rebuilt so that
     * message directly follows from, and the other keys keep their order. For example, keys
     * message, enabled, from become enabled, from, message. The method returns true if any section
     * was rebuilt.
     */
    private static boolean orderPayoutMessages(YamlConfiguration config) {
        boolean changed = false;
        for (String path : List.of(
                "item-currency.mailboxgui-package",
                "market.send-mailboxgui-money")) {
            ConfigurationSection section = config.getConfigurationSection(path);
            if (section == null || !section.contains("from") || !section.contains("message")) {
                continue;
            }
            List<String> currentKeys = new ArrayList<>(section.getKeys(false));
            int from = currentKeys.indexOf("from");
            // A section already in order is left alone, so repeated starts report no change.
            if (currentKeys.indexOf("message") == from + 1) {
                continue;
            }

            // Values and comments are captured before clearing, because setting a key to null
            // drops both. Comments are gathered for nested keys as well.
            Map<String, Object> values = new LinkedHashMap<>(section.getValues(false));
            Map<String, List<String>> comments = new LinkedHashMap<>();
            for (String key : section.getKeys(true)) {
                comments.put(key, section.getComments(key));
            }
            // Every key is cleared first and re-added in order. Re-setting a key that still exists
            // keeps its old position in the underlying ordered map, so clearing is what lets the
            // order change.
            for (String key : currentKeys) {
                section.set(key, null);
            }
            for (String key : currentKeys) {
                if (key.equals("message")) {
                    continue;
                }
                section.set(key, values.get(key));
                if (key.equals("from")) {
                    section.set("message", values.get("message"));
                }
            }
            comments.forEach(section::setComments);
            changed = true;
        }
        return changed;
    }

    /**
     * Absolute values are used as given, and relative ones are joined to the data folder. The
     * result is then normalized, so data/../data/yaml compares equal to data/yaml.
     */
    static Path resolve(NobleSteedsPlugin plugin, String value) {
        Path path = Path.of(value);
        return (path.isAbsolute() ? path : plugin.getDataFolder().toPath().resolve(path))
                .toAbsolutePath().normalize();
    }

    /**
     * The source is copied only when the target is absent, and the bytes are checked afterwards.
     * An identical existing target counts as already migrated, while a differing one throws
     * instead of being overwritten. A missing source, or a source path equal to the target, does
     * nothing. The source is never deleted.
     */
    static void migrateFile(Path source, Path target) throws Exception {
        if (source.toAbsolutePath().normalize().equals(target.toAbsolutePath().normalize())
                || !Files.exists(source)) return;
        if (Files.exists(target)) {
            if (Files.mismatch(source, target) != -1) {
                throw new IllegalStateException("Storage migration destination conflicts with legacy data: "
                        + target);
            }
            return;
        }
        Files.createDirectories(target.getParent());
        Files.copy(source, target);
        if (Files.mismatch(source, target) != -1) {
            throw new IllegalStateException("Storage migration verification failed");
        }
    }

    /**
     * Nested directories in either direction throw, for example a legacy data/yaml/old under
     * data/yaml. This keeps files from being copied into the tree being walked.
     */
    static void migrateDirectory(Path source, Path target) throws Exception {
        if (!Files.isDirectory(source)
                || source.toAbsolutePath().normalize().equals(target.toAbsolutePath().normalize())) return;
        source = source.toAbsolutePath().normalize();
        target = target.toAbsolutePath().normalize();
        if (source.startsWith(target) || target.startsWith(source)) {
            throw new IllegalStateException("Legacy YAML directory overlaps the new data directory; "
                    + "move it to a separate location before upgrading");
        }
        // Each regular file keeps its relative path under target. toList collects the whole walk
        // before any copy starts, and the stream is closed by try-with-resources.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                migrateFile(file, target.resolve(source.relativize(file)));
            }
        }
    }

    /**
     * Connects with the legacy MySQL settings and renames each known table from the old prefix to
     * noblesteeds_. Tables absent under the old prefix are skipped. If any target name already
     * exists, the method throws before a single rename runs.
     */
    static void migrateMysql(YamlConfiguration config, String oldPrefix) throws Exception {
        Class.forName("com.mysql.cj.jdbc.Driver");
        String url = "jdbc:mysql://" + config.getString("storage.mysql.host", "localhost") + ":"
                + config.getInt("storage.mysql.port", 3306) + "/"
                + config.getString("storage.mysql.database", "noblesteeds")
                + "?useSSL=" + config.getBoolean("storage.mysql.use-ssl", false)
                + "&allowPublicKeyRetrieval=true";
        try (Connection connection = DriverManager.getConnection(url,
                config.getString("storage.mysql.username", "root"),
                config.getString("storage.mysql.password", ""));
             Statement statement = connection.createStatement()) {
            List<String> renames = new ArrayList<>();
            for (String base : List.of("horses", "market_listings", "market_item_payouts",
                    "horse_shares", "auto_stable", "shop_items")) {
                // The prefix was already sanitized, and the combined name is sanitized again
                // before being backquoted in the RENAME statement.
                String oldTable = (oldPrefix + base).replaceAll("[^A-Za-z0-9_]", "_");
                String newTable = "noblesteeds_" + base;
                if (!tableExists(connection, oldTable)) continue;
                // All checks finish before the one RENAME statement, so a conflict leaves every
                // table under its old name.
                if (tableExists(connection, newTable)) {
                    throw new IllegalStateException("MySQL migration target already exists: " + newTable);
                }
                renames.add("`" + oldTable + "` TO `" + newTable + "`");
            }
            if (!renames.isEmpty()) {
                // MySQL applies the set of table renames atomically.
                statement.executeUpdate("RENAME TABLE " + String.join(", ", renames));
            }
        }
    }

    /**
     * Only the schema of the current connection, DATABASE(), is searched, so same-named tables in
     * other databases don't count.
     */
    private static boolean tableExists(Connection connection, String table) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT 1 FROM information_schema.tables "
                        + "WHERE table_schema = DATABASE() AND table_name = ?")) {
            query.setString(1, table);
            try (ResultSet result = query.executeQuery()) {
                return result.next();
            }
        }
    }
}
