/*
 * Runs the plugin against each storage backend, filling it with SETUP in one run and then starting
 * again with CHECK to print every kind of stored record, which assertKept matches. Conversions are
 * issued as nsa storage convert commands within a run, and the config file is read back afterwards
 * for the type the conversion wrote. Between runs the tests edit the database or the folder
 * directly to recreate an older layout. The autosave test instead builds a host server in-process,
 * loads the plugin itself and advances time tick by tick.
 */
package com.telvetor.noblesteeds;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPluginLoader;
import standin.server.StandInServer;
import standin.server.world.StandInWorld;

/** Storage backends (SQLite, YAML, MySQL), conversion between them, the legacy upgrade and the autosave timer. */
class StorageBackendsTest {

    @TempDir
    Path server;

    /** Alex claims Star (stable, auto-stable, shared with Bob), a named stable, sells Sold to Bob for items, lists Lady; a shop item. */
    private static final String[] SETUP = {"join Alex op", "join Bob", "spawn Alex horse tamed", "ride Alex 3", "as Alex ns claim Star",
        "dismount Alex", "as Alex ns stable set Star", "as Alex ns stable auto Star on", "as Alex ns stables save Home",
        "as Alex ns manage", "click Alex 10", "click Alex 25", "click Alex 13", "click Alex 40", "chat Alex Bob", "wait 5",
        "spawn Alex horse tamed", "ride Alex 4", "as Alex ns claim Lady", "dismount Alex", "spawn Alex horse tamed", "ride Alex 5",
        "as Alex ns claim Sold", "dismount Alex", "as Alex ns market", "click Alex 49", "click Alex 11", "click Alex 12",
        "click Alex 20", "chat Alex diamond:2", "wait 5", "click Alex 4", "wait 10", "give Bob DIAMOND 2", "as Bob ns market",
        "click Bob 10", "click Bob 11", "wait 10", "as Alex ns market", "click Alex 49", "click Alex 11", "click Alex 11",
        "click Alex 24", "chat Alex 100", "wait 5", "click Alex 4", "wait 10", "close Alex",
        "nsa shop add --v BLACK --s 50 --j 60 --h 70 --b 80 --p 500 --n Midnight", "wait 10"};

    /** Shows each kind of stored data after a start. */
    private static final String[] CHECK = {"join Alex op", "join Bob", "as Alex ns manage", "click Alex 10", "click Alex 25",
        "click Alex 13", "close Alex", "as Bob ns market", "as Alex ns market receive", "as Bob ns manage", "as Alex ns stables",
        "nsa payouts", "nsa shop list", "nsa storage current"};

    /**
     * Each check matches one record kind from a CHECK run: Star's stable and auto-stable flags,
     * Bob's share, Lady's listing as Bob sees it, and Alex's diamond payout for Sold. It also
     * covers Sold among Bob's mounts, the saved stable, the payout log line and the shop item.
     */
    private static void assertKept(String out) {
        assertTrue(out.contains("\"★ Star #1\"") && out.contains("Stable set: Yes | At stable: No | Auto-stable: On"), out);
        assertTrue(out.contains("  10 NAME_TAG \"Bob\" | Can ride this mount."), out);
        // The (?s) flag lets .* cross newlines, so the listing may appear anywhere after Bob's
        // market view opens.
        assertTrue(out.matches("(?s).*\\[Bob sees] \"Mount Market\".*  10 HORSE_SPAWN_EGG \"Lady\" \\| Seller: Alex .*"
                + "\\| Price: 100\\.00 Dollars \\|.*"), out);
        assertTrue(out.contains("  10 DIAMOND \"Diamond:2\" | Sale of Sold | Buyer: Bob"), out);
        assertTrue(out.matches("(?s).*\\[Bob sees] \"My Mounts\".*  10 HORSE_SPAWN_EGG \"★ Sold #1\".*"), out);
        assertTrue(out.contains("[to Alex] [NobleSteeds] Your stables: home"), out);
        assertTrue(out.contains(" RECEIVE seller Alex mount Sold "), out);
        assertTrue(out.contains(" Midnight HORSE / BLACK | price 500.00 Dollars | enabled true"), out);
    }

    /** Writes the plugin's own config.yml with item currency and auto-stable on, and these values changed. */
    private void config(String... fromTo) throws IOException {
        // The two leading pairs switch item currency and auto-stable on, and the caller's pairs
        // follow them.
        ConsoleRun.config(server, ConsoleRun.concat(new String[] {"item-currency:\n  enabled: false", "item-currency:\n  enabled: true",
            "auto-stable:\n    enabled: false", "auto-stable:\n    enabled: true"}, fromTo));
    }

    /**
     * Read after a run, because a successful conversion writes the new storage type into this
     * file.
     */
    private String configText() throws IOException {
        return Files.readString(server.resolve("plugins/NobleSteeds/config.yml"));
    }

    @Test
    void sqliteAndYamlKeepEveryKindOfDataAcrossRestartsAndConversions() throws Exception {
        // The MySQL port becomes 1, and the MYSQL conversion below reports that its provider could
        // not initialize.
        config("port: 3306", "port: 1");
        assertTrue(ConsoleRun.run(server, SETUP).contains("[to Alex] [NobleSteeds] Listed Lady for 100.00 Dollars."));
        // A database made before mounts could be stored has no stored column; the next start adds it.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + server.resolve("plugins/NobleSteeds/data/data.sql"));
             Statement sql = db.createStatement()) {
            sql.executeUpdate("ALTER TABLE noblesteeds_horses DROP COLUMN stored");
        }

        // Converting to the active type, to an unknown type and to MySQL each fail and leave
        // SQLite active. Only the YAML conversion succeeds, and Yara is claimed afterwards into
        // the new YAML provider.
        String sqlite = ConsoleRun.run(server, CHECK, "nsa storage convert SQLITE", "nsa storage convert FOO",
            "nsa storage convert MYSQL", "nsa storage convert YAML", "spawn Alex horse tamed", "ride Alex 5", "as Alex ns claim Yara",
            "wait 5");
        assertKept(sqlite);
        assertTrue(sqlite.contains("Configured type: SQLITE\nActive provider: SQLITE\nProvider available: true"), sqlite);
        assertTrue(sqlite.contains("Storage conversion failed: Storage is already using SQLITE."), sqlite);
        assertTrue(sqlite.contains("Unknown storage type. Use YAML, SQLITE or MYSQL."), sqlite);
        assertTrue(sqlite.contains("Storage conversion failed: Target storage provider MYSQL could not initialize."), sqlite);
        // Three horses are counted here: Star, Lady and Sold. Yara is claimed only after this
        // conversion, which is why the later YAML to SQLITE step counts 4.
        assertTrue(sqlite.contains("Storage converted from SQLITE to YAML.\nHorses: 3 Listings: 1 Shares: 1\nActive provider: YAML"), sqlite);
        assertTrue(sqlite.contains("[to Alex] [NobleSteeds] Claimed Yara in slot "), sqlite);
        // The new type was written to config.yml, so the next run starts on YAML.
        assertTrue(configText().contains("  type: YAML\n"));

        String yaml = ConsoleRun.run(server, CHECK, "nsa storage convert SQLITE", "as Alex ns manage");
        assertKept(yaml);
        assertTrue(yaml.contains("Configured type: YAML\nActive provider: YAML"), yaml);
        assertTrue(yaml.contains("Storage converted from YAML to SQLITE.\nHorses: 4 Listings: 1 Shares: 1\nActive provider: SQLITE"), yaml);
        // Only the text after the switch to SQLite is checked, so Yara in the manage menu shows
        // the converted data is what gets read now.
        assertTrue(yaml.split("Active provider: SQLITE")[1].contains("\"Yara #"), yaml);
        assertTrue(Files.isRegularFile(server.resolve("plugins/NobleSteeds/data/yaml/auto-stable.yml")));
    }

    @Test
    void mysqlKeepsEveryKindOfDataAcrossARestartAndConvertsBothWays() throws Exception {
        // Each of the five connection settings comes from a system property and falls back to the
        // environment variable of the same name. The test fails up front if any is missing.
        String[] env = new String[5];
        String[] names = {"HOST", "PORT", "DATABASE", "USER", "PASSWORD"};
        for (int i = 0; i < 5; i++) {
            String name = "NOBLESTEEDS_MYSQL_" + names[i];
            env[i] = System.getProperty(name, System.getenv(name));
            assertNotNull(env[i], name + " is not set: run `bash .ci/mariadb` and export the NOBLESTEEDS_MYSQL_* values of .ci/run");
        }
        try (Connection db = DriverManager.getConnection("jdbc:mysql://" + env[0] + ":" + env[1] + "/" + env[2], env[3], env[4]);
             Statement sql = db.createStatement()) {
            // Drops every plugin table so the shared database starts empty, and the counts below
            // come from SETUP alone.
            for (String table : List.of("horses", "market_listings", "horse_shares", "market_item_payouts", "auto_stable",
                    "shop_items", "plugin_data")) {
                sql.executeUpdate("DROP TABLE IF EXISTS noblesteeds_" + table);
            }
        }
        // Replaces each default MySQL setting in config.yml with the provided value and sets the
        // storage type to MYSQL.
        config("  type: SQLITE", "  type: MYSQL", "host: 127.0.0.1", "host: " + env[0], "port: 3306", "port: " + env[1],
                "database: noblesteeds\n", "database: " + env[2] + "\n", "username: root", "username: " + env[3],
                "password: ''", "password: '" + env[4] + "'");
        String first = ConsoleRun.run(server, SETUP);
        assertTrue(first.contains("storage=MYSQL") && first.contains("Listed Lady for 100.00 Dollars."), first);
        try (Connection db = DriverManager.getConnection("jdbc:mysql://" + env[0] + ":" + env[1] + "/" + env[2], env[3], env[4]);
             Statement sql = db.createStatement()) {
            // This recreates the same pre-storage layout as the SQLite test, so the next start has
            // to add the stored column back.
            sql.executeUpdate("ALTER TABLE noblesteeds_horses DROP COLUMN `stored`");
        }

        String mysql = ConsoleRun.run(server, CHECK, "nsa storage convert YAML", "nsa storage convert MYSQL",
            "nsa storage convert SQLITE", "nsa storage convert MYSQL", "as Alex ns manage");
        assertKept(mysql);
        assertTrue(mysql.contains("Configured type: MYSQL\nActive provider: MYSQL"), mysql);
        // All four conversions move the same 3 horses, 1 listing and 1 share, so no step loses or
        // duplicates a record.
        for (String step : List.of("MYSQL to YAML", "YAML to MYSQL", "MYSQL to SQLITE", "SQLITE to MYSQL")) {
            assertTrue(mysql.contains("Storage converted from " + step + ".\nHorses: 3 Listings: 1 Shares: 1"), mysql);
        }
        // After the round trip back to MySQL, the manage menu still shows Star.
        assertTrue(mysql.split("SQLITE to MYSQL")[1].contains("\"★ Star #1\""), mysql);
        assertTrue(configText().contains("  type: MYSQL\n"));
    }

    @Test
    void anOlderServerFolderIsUpgradedAndItsLegacyFilesMigratedAtStart() throws IOException {
        // Uses YAML storage so mount-records.yml can be taken out of the YAML folder below.
        config("  type: SQLITE", "  type: YAML");
        ConsoleRun.run(server, "join Alex", "spawn Alex horse tamed", "ride Alex 2", "as Alex ns claim Star", "as Alex ns stables save Home",
                "wait 5");
        Path folder = server.resolve("plugins/NobleSteeds");
        // Rebuilds an older layout: the YAML folder moves to old-yaml and the config names that
        // folder. mount-records.yml goes back to the data folder, and config-version drops from 3
        // to 2.
        Files.move(folder.resolve("data/yaml"), folder.resolve("old-yaml"));
        Files.move(folder.resolve("old-yaml/mount-records.yml"), folder.resolve("data/mount-records.yml"));
        Files.writeString(folder.resolve("config.yml"), configText().replace("config-version: 3", "config-version: 2")
                .replace("  type: YAML\n", "  type: YAML\n  yaml:\n    folder: old-yaml\n"));

        String out = ConsoleRun.run(server, "join Alex", "as Alex ns manage", "as Alex ns stables");
        assertTrue(out.contains("Configuration upgraded to 2.0.0; legacy data sources preserved and migrated."), out);
        assertTrue(out.contains("Migrated mount-records.yml into YAML storage; backup preserved."), out);
        assertTrue(out.contains("\"★ Star #1\"") && out.contains("[to Alex] [NobleSteeds] Your stables: home"), out);
        // The upgrade raises the version back to 3 and removes the custom folder setting.
        assertTrue(configText().contains("config-version: 3") && !configText().contains("folder:"));
        // The pre-upgrade config is kept as a backup under backups/upgrade-2.0.0.
        assertTrue(Files.isRegularFile(folder.resolve("backups/upgrade-2.0.0/config-v2.yml")));
        // Once migrated, the legacy file is gone from the data folder.
        assertFalse(Files.exists(folder.resolve("data/mount-records.yml")));

        // A legacy document whose value differs from the stored one stops the start and stays in place.
        Files.writeString(folder.resolve("data/mount-records.yml"), Files.readString(folder.resolve("data/yaml/mount-records.yml"))
                .replaceFirst("(?m)^(\\s+world: )world$", "$1nether"));
        // The replacement above changed the first world value to nether, so this start finds a
        // conflict with YAML storage and does not migrate.
        String conflict = ConsoleRun.run(server, "join Alex");
        assertTrue(conflict.contains("Cannot migrate/load persistent mount data: Legacy persistent data conflicts with active storage:"),
                conflict);
        // After the refused migration the conflicting legacy file is still in place.
        assertTrue(Files.exists(folder.resolve("data/mount-records.yml")));
    }

    @Test
    void autosaveWritesRefreshedSnapshotsEveryIntervalOfAtLeastTwoMinutes() throws IOException {
        // The interval is set to 1 minute, yet the timer below still fires only at 2400 ticks.
        config("  type: SQLITE", "  type: YAML", "interval-minutes: 5", "interval-minutes: 1");
        ConsoleRun.run(server, "join Alex", "spawn Alex horse tamed", "ride Alex 2", "as Alex ns claim Star", "dismount Alex");
        Path horses = server.resolve("plugins/NobleSteeds/data/yaml/horses.yml");
        // The claim saved the horse's base speed of 0.225.
        assertTrue(Files.readString(horses).contains("speed: 0.225"));

        // A host ticked by the test: the timer's 2400 ticks (2 minutes at 20 a second) pass without waiting.
        StandInServer host = new StandInServer(server.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        ((StandInWorld) host.getWorld("world")).loadEntities();
        StandInPluginLoader loader = new StandInPluginLoader(host);
        // Loads the plugin from the same built classes that ConsoleRun uses.
        JavaPlugin plugin = loader.load(ConsoleRun.plugin(), host.getPluginsFolder());
        loader.enable(plugin);
        AbstractHorse star = host.getWorld("world").getEntitiesByClass(AbstractHorse.class).iterator().next();
        // Raising the live speed to 0.3 means the value can reach the file only through a fresh
        // snapshot.
        star.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(0.3);
        // After 2399 ticks the file still holds 0.225, and the 2400th tick triggers the save.
        for (int i = 0; i < 2399; i++) host.tick();
        assertTrue(Files.readString(horses).contains("speed: 0.225"), "saved before the 2-minute floor");
        host.tick();
        // The trailing newline makes the match exactly 0.3 and not a longer number that starts
        // with it.
        assertTrue(Files.readString(horses).contains("speed: 0.3\n"), Files.readString(horses));
        loader.disable(plugin);
    }
}
