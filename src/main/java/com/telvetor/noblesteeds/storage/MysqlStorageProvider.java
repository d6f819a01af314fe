/*
 * Stores the plugin's horses, market listings, horse shares, auto-stable flags, shop items, item
 * payouts and data documents in MySQL tables whose names come from a configured prefix. initialize
 * must run first. It loads the JDBC driver, creates any missing tables, adds missing columns and
 * only then marks the provider available. Every load and save throws IllegalStateException until
 * that has happened. Loads read whole tables (market listings only in ACTIVE status) into
 * insertion-ordered collections. Saves replace a table's full contents in one transaction: they
 * delete every row, then batch-insert the given items. Each call opens its own connection from the
 * settings read at that moment, and shop items and data documents are handed to SqlShopItems and
 * SqlDataDocuments with openConnection as their connection source.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.HorseShareEntry;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.rarity.HorseRarity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * All six table-name fields stay null until initialize assigns them, so no load or save can build
 * its SQL before initialize has run at least once.
 */
public final class MysqlStorageProvider implements StorageProvider {
    private final NobleSteedsPlugin plugin;
    /**
     * Set false at the start of initialize and true only after the last schema step succeeds;
     * every load and save checks it first, so a failed startup never sends further queries.
     */
    private boolean available;
    /**
     * These names are spliced into SQL text between backticks rather than bound as parameters,
     * because JDBC placeholders can stand only for values, not identifiers.
     */
    private String horsesTable;
    private String marketTable;
    private String marketItemPayoutTable;
    private String shareTable;
    private String autoStableTable;
    private String shopTable;
    public MysqlStorageProvider(NobleSteedsPlugin plugin) { this.plugin = plugin; }
    @Override public StorageType getStorageType() { return StorageType.MYSQL; }
    /**
     * Failures here are logged as severe and never thrown, so callers learn of them only through
     * isAvailable returning false.
     */
    @Override public void initialize() {
        // Reset first so that a repeated initialize that fails partway leaves the provider
        // unavailable instead of keeping an earlier true.
        this.available = false;
        // Example: a prefix of "ns-" gives "ns-horses", which sanitizeTableName turns into
        // "ns_horses"; the same prefix is applied to all six tables.
        this.horsesTable = sanitizeTableName(this.plugin.getStorageSettings().getMysqlTablePrefix() + "horses");
        this.marketTable = sanitizeTableName(this.plugin.getStorageSettings().getMysqlTablePrefix() + "market_listings");
        this.marketItemPayoutTable = sanitizeTableName(this.plugin.getStorageSettings().getMysqlTablePrefix() + "market_item_payouts");
        this.shareTable = sanitizeTableName(this.plugin.getStorageSettings().getMysqlTablePrefix() + "horse_shares");
        this.autoStableTable = sanitizeTableName(this.plugin.getStorageSettings().getMysqlTablePrefix() + "auto_stable");
        this.shopTable = sanitizeTableName(this.plugin.getStorageSettings().getMysqlTablePrefix() + "shop_items");
        // Loads the MySQL JDBC driver class by name; if it is absent the method logs and returns
        // early, leaving available false and the database untouched.
        try { Class.forName("com.mysql.cj.jdbc.Driver"); } catch (ClassNotFoundException exception) { this.plugin.getLogger().severe("MySQL JDBC driver was not found in the server runtime."); return; }
        // One connection and one statement serve every schema step; an SQLException from any step
        // jumps to the catch below, skipping the remaining steps and leaving available false.
        try (Connection connection = openConnection(); Statement statement = connection.createStatement()) {
            // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so this full layout
            // only shapes a fresh database; the table also gets indexes on owner_uuid and on
            // owner_uuid together with horse_index.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.horsesTable + "` (`horse_uuid` VARCHAR(36) NOT NULL,`owner_uuid` VARCHAR(36) NOT NULL,`owner_name` VARCHAR(64) NOT NULL,`horse_index` INT NOT NULL DEFAULT 0,`horse_name` VARCHAR(128) NOT NULL,`mount_type` VARCHAR(32) NOT NULL DEFAULT 'HORSE',`horse_color` VARCHAR(32) NOT NULL DEFAULT 'BROWN',`horse_style` VARCHAR(32) NOT NULL DEFAULT 'NONE',`inventory_data` LONGTEXT NOT NULL,`rarity` VARCHAR(32) NOT NULL,`server_id` VARCHAR(64) NOT NULL,`stable_server_id` VARCHAR(64) NOT NULL DEFAULT '',`world_name` VARCHAR(128) NOT NULL,`x` DOUBLE NOT NULL,`y` DOUBLE NOT NULL,`z` DOUBLE NOT NULL,`last_world_name` VARCHAR(128) NOT NULL DEFAULT '',`last_x` DOUBLE NOT NULL DEFAULT 0,`last_y` DOUBLE NOT NULL DEFAULT 0,`last_z` DOUBLE NOT NULL DEFAULT 0,`yaw` DOUBLE NOT NULL DEFAULT 0,`pitch` DOUBLE NOT NULL DEFAULT 0,`vanilla_speed` DOUBLE NOT NULL,`vanilla_jump` DOUBLE NOT NULL,`vanilla_max_health` DOUBLE NOT NULL,`speed_rating` DOUBLE NOT NULL,`jump_rating` DOUBLE NOT NULL,`health_rating` DOUBLE NOT NULL,`overall_score` DOUBLE NOT NULL,`breeding_quality` DOUBLE NOT NULL DEFAULT 0,`claimed_at` BIGINT NOT NULL,`updated_at` BIGINT NOT NULL,`favorite` TINYINT(1) NOT NULL DEFAULT 0,`alive` TINYINT(1) NOT NULL DEFAULT 1,`shared` TINYINT(1) NOT NULL DEFAULT 0,`has_stable` TINYINT(1) NOT NULL DEFAULT 0,`at_stable` TINYINT(1) NOT NULL DEFAULT 0,`stored` TINYINT(1) NOT NULL DEFAULT 0,PRIMARY KEY (`horse_uuid`),INDEX `idx_" + this.horsesTable + "_owner` (`owner_uuid`),INDEX `idx_" + this.horsesTable + "_owner_slot` (`owner_uuid`, `horse_index`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;");
            // The status column defaults to ACTIVE and is indexed; loadMarketListings filters on
            // it, while saveMarketListings writes every row as ACTIVE.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.marketTable + "` (`listing_uuid` VARCHAR(36) NOT NULL,`horse_uuid` VARCHAR(36) NOT NULL,`seller_uuid` VARCHAR(36) NOT NULL,`seller_name` VARCHAR(64) NOT NULL,`horse_name` VARCHAR(128) NOT NULL,`rarity` VARCHAR(32) NOT NULL,`price` DOUBLE NOT NULL,`price_type` VARCHAR(32) NOT NULL DEFAULT 'VAULT',`item_material` LONGTEXT NOT NULL,`item_amount` INT NOT NULL DEFAULT 0,`listing_server_id` VARCHAR(64) NOT NULL DEFAULT '',`status` VARCHAR(32) NOT NULL DEFAULT 'ACTIVE',`speed_rating` DOUBLE NOT NULL,`jump_rating` DOUBLE NOT NULL,`health_rating` DOUBLE NOT NULL,`overall_score` DOUBLE NOT NULL,`listed_at` BIGINT NOT NULL,`updated_at` BIGINT NOT NULL,PRIMARY KEY (`listing_uuid`),INDEX `idx_" + this.marketTable + "_horse_uuid` (`horse_uuid`),INDEX `idx_" + this.marketTable + "_seller_uuid` (`seller_uuid`),INDEX `idx_" + this.marketTable + "_status` (`status`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;");
            // The composite primary key allows one row per horse and player pair, so a repeated
            // pair in the collection given to saveHorseShares makes the batch fail and the whole
            // transaction roll back.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.shareTable + "` (`horse_uuid` VARCHAR(36) NOT NULL,`player_uuid` VARCHAR(36) NOT NULL,`player_name` VARCHAR(64) NOT NULL,PRIMARY KEY (`horse_uuid`, `player_uuid`),INDEX `idx_" + this.shareTable + "_horse_uuid` (`horse_uuid`),INDEX `idx_" + this.shareTable + "_player_uuid` (`player_uuid`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;");
            // Payout rows are keyed by payout_uuid and indexed by seller; item_material holds the
            // whole item price storage value, and item_amount is used only as a fallback when
            // reading.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.marketItemPayoutTable + "` (`payout_uuid` VARCHAR(36) NOT NULL,`seller_uuid` VARCHAR(36) NOT NULL,`seller_name` VARCHAR(64) NOT NULL,`buyer_uuid` VARCHAR(36) NOT NULL,`buyer_name` VARCHAR(64) NOT NULL,`horse_name` VARCHAR(128) NOT NULL,`item_material` LONGTEXT NOT NULL,`item_amount` INT NOT NULL,`created_at` BIGINT NOT NULL,PRIMARY KEY (`payout_uuid`),INDEX `idx_" + this.marketItemPayoutTable + "_seller_uuid` (`seller_uuid`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;");
            // Auto-stable state is simply the set of horse UUIDs present in this one-column table.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.autoStableTable + "` (`horse_uuid` VARCHAR(36) NOT NULL,PRIMARY KEY (`horse_uuid`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;");
            // The shop table is created and migrated here, but its rows are read and written only
            // by SqlShopItems.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + this.shopTable + "` (`item_uuid` VARCHAR(36) NOT NULL,`display_name` VARCHAR(128) NOT NULL,`mount_type` VARCHAR(32) NOT NULL,`variant_name` VARCHAR(32) NOT NULL,`speed_percent` DOUBLE NOT NULL,`jump_percent` DOUBLE NOT NULL,`health_percent` DOUBLE NOT NULL,`breeding_quality` DOUBLE NOT NULL,`price` DOUBLE NOT NULL,`price_type` VARCHAR(32) NOT NULL DEFAULT 'VAULT',`item_material` LONGTEXT NOT NULL,`item_amount` INT NOT NULL DEFAULT 0,`enabled` TINYINT(1) NOT NULL DEFAULT 1,`created_at` BIGINT NOT NULL,PRIMARY KEY (`item_uuid`),INDEX `idx_" + this.shopTable + "_enabled` (`enabled`)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;");
            // Each ensureColumn call adds one column only when SHOW COLUMNS finds it missing, so
            // an existing table that lacks it matches the CREATE layout above. The AFTER clauses
            // name columns that must already exist, so these calls must keep their order:
            // horse_color goes after mount_type, which is added one line earlier.
            ensureColumn(connection, this.horsesTable, "horse_index", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `horse_index` INT NOT NULL DEFAULT 0 AFTER `owner_name`");
            ensureColumn(connection, this.horsesTable, "mount_type", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `mount_type` VARCHAR(32) NOT NULL DEFAULT 'HORSE' AFTER `horse_name`");
            ensureColumn(connection, this.horsesTable, "horse_color", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `horse_color` VARCHAR(32) NOT NULL DEFAULT 'BROWN' AFTER `mount_type`");
            ensureColumn(connection, this.horsesTable, "horse_style", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `horse_style` VARCHAR(32) NOT NULL DEFAULT 'NONE' AFTER `horse_color`");
            ensureColumn(connection, this.horsesTable, "inventory_data", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `inventory_data` LONGTEXT NOT NULL AFTER `horse_style`");
            // stable_server_id is placed after server_id, which the original CREATE layout already
            // contains, so this call does not depend on the ones above it.
            ensureColumn(connection, this.horsesTable, "stable_server_id", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `stable_server_id` VARCHAR(64) NOT NULL DEFAULT '' AFTER `server_id`");
            ensureColumn(connection, this.horsesTable, "last_world_name", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `last_world_name` VARCHAR(128) NOT NULL DEFAULT '' AFTER `z`");
            ensureColumn(connection, this.horsesTable, "last_x", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `last_x` DOUBLE NOT NULL DEFAULT 0 AFTER `last_world_name`");
            ensureColumn(connection, this.horsesTable, "last_y", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `last_y` DOUBLE NOT NULL DEFAULT 0 AFTER `last_x`");
            ensureColumn(connection, this.horsesTable, "last_z", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `last_z` DOUBLE NOT NULL DEFAULT 0 AFTER `last_y`");
            // favorite through stored have no AFTER clause, so on an existing table they are
            // appended at the end in call order; position is harmless because rows are read by
            // column name and inserted with an explicit column list.
            ensureColumn(connection, this.horsesTable, "favorite", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `favorite` TINYINT(1) NOT NULL DEFAULT 0");
            ensureColumn(connection, this.horsesTable, "alive", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `alive` TINYINT(1) NOT NULL DEFAULT 1");
            ensureColumn(connection, this.horsesTable, "shared", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `shared` TINYINT(1) NOT NULL DEFAULT 0");
            ensureColumn(connection, this.horsesTable, "has_stable", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `has_stable` TINYINT(1) NOT NULL DEFAULT 0");
            ensureColumn(connection, this.horsesTable, "at_stable", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `at_stable` TINYINT(1) NOT NULL DEFAULT 0");
            ensureColumn(connection, this.horsesTable, "stored", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `stored` TINYINT(1) NOT NULL DEFAULT 0");
            // breeding_quality is placed after overall_score, a column present in every layout
            // this code creates.
            ensureColumn(connection, this.horsesTable, "breeding_quality", "ALTER TABLE `" + this.horsesTable + "` ADD COLUMN `breeding_quality` DOUBLE NOT NULL DEFAULT 0 AFTER `overall_score`");
            // The market columns chain price_type, item_material, item_amount and
            // listing_server_id, each one AFTER the one before, so these four calls must run in
            // this order.
            ensureColumn(connection, this.marketTable, "price_type", "ALTER TABLE `" + this.marketTable + "` ADD COLUMN `price_type` VARCHAR(32) NOT NULL DEFAULT 'VAULT' AFTER `price`");
            ensureColumn(connection, this.marketTable, "item_material", "ALTER TABLE `" + this.marketTable + "` ADD COLUMN `item_material` LONGTEXT NOT NULL AFTER `price_type`");
            ensureColumn(connection, this.marketTable, "item_amount", "ALTER TABLE `" + this.marketTable + "` ADD COLUMN `item_amount` INT NOT NULL DEFAULT 0 AFTER `item_material`");
            ensureColumn(connection, this.marketTable, "listing_server_id", "ALTER TABLE `" + this.marketTable + "` ADD COLUMN `listing_server_id` VARCHAR(64) NOT NULL DEFAULT '' AFTER `item_amount`");
            // The shop table gets the same price_type, item_material and item_amount chain,
            // anchored on its price column.
            ensureColumn(connection, this.shopTable, "price_type", "ALTER TABLE `" + this.shopTable + "` ADD COLUMN `price_type` VARCHAR(32) NOT NULL DEFAULT 'VAULT' AFTER `price`");
            ensureColumn(connection, this.shopTable, "item_material", "ALTER TABLE `" + this.shopTable + "` ADD COLUMN `item_material` LONGTEXT NOT NULL AFTER `price_type`");
            ensureColumn(connection, this.shopTable, "item_amount", "ALTER TABLE `" + this.shopTable + "` ADD COLUMN `item_amount` INT NOT NULL DEFAULT 0 AFTER `item_material`");
            // These run after the ensureColumn calls so that item_material is known to exist;
            // ensureItemPayloadColumn changes it to LONGTEXT only when SHOW COLUMNS reports
            // another type, so the full item price storage value fits.
            ensureItemPayloadColumn(connection, this.marketTable, "item_material", "ALTER TABLE `" + this.marketTable + "` MODIFY COLUMN `item_material` LONGTEXT NOT NULL");
            ensureItemPayloadColumn(connection, this.shopTable, "item_material", "ALTER TABLE `" + this.shopTable + "` MODIFY COLUMN `item_material` LONGTEXT NOT NULL");
            ensureItemPayloadColumn(connection, this.marketItemPayoutTable, "item_material", "ALTER TABLE `" + this.marketItemPayoutTable + "` MODIFY COLUMN `item_material` LONGTEXT NOT NULL");
            // Data-document storage sets up its own schema on the same connection; available turns
            // true only after this call and every step above have returned without an exception.
            SqlDataDocuments.initialize(connection, true);
            this.available = true;
            this.plugin.getLogger().info("MySQL storage initialized successfully.");
        } catch (SQLException exception) { this.plugin.getLogger().severe("Could not initialize MySQL storage: " + exception.getMessage()); }
    }
    @Override public boolean isAvailable() { return this.available; }
    /**
     * Reads every horse row into a map keyed by horse UUID, in the order MySQL returns them, since
     * there is no ORDER BY. server_id, yaw, pitch and updated_at are stored but never read back
     * here. A malformed UUID in any row throws IllegalArgumentException, which is wrapped just
     * like an SQLException, so one bad row fails the whole load rather than being skipped.
     */
    @Override public Map<UUID, ClaimedHorse> loadHorses() {
        Map<UUID, ClaimedHorse> horses = new LinkedHashMap<>();
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        String sql = "SELECT * FROM `" + this.horsesTable + "`";
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID horseUuid = UUID.fromString(resultSet.getString("horse_uuid"));
                UUID ownerUuid = UUID.fromString(resultSet.getString("owner_uuid"));
                String worldName = resultSet.getString("world_name");
                double x = resultSet.getDouble("x");
                double y = resultSet.getDouble("y");
                double z = resultSet.getDouble("z");
                String lastWorldName = resultSet.getString("last_world_name");
                // A null or blank last_world_name means no last location was recorded, so the
                // current world is used in its place.
                if (lastWorldName == null || lastWorldName.trim().isEmpty()) lastWorldName = worldName;
                // Each last coordinate falls back to the current one when the last world equals
                // the current world and the stored value is exactly 0.0. Example: world_name
                // "world", x = 120.5, last_world_name "" and last_x = 0 give a last world of
                // "world" and a last x of 120.5; with last_world_name "nether" the last x stays 0.
                // ClaimedHorse receives every value by position, so this argument order must match
                // its constructor.
                horses.put(horseUuid, new ClaimedHorse(horseUuid, ownerUuid, resultSet.getString("owner_name"), resultSet.getInt("horse_index"), resultSet.getString("horse_name"), resultSet.getString("mount_type"), resultSet.getString("horse_color"), resultSet.getString("horse_style"), resultSet.getString("inventory_data"), worldName, resultSet.getString("stable_server_id"), x, y, z, lastWorldName, lastWorldName.equals(worldName) && resultSet.getDouble("last_x") == 0.0 ? x : resultSet.getDouble("last_x"), lastWorldName.equals(worldName) && resultSet.getDouble("last_y") == 0.0 ? y : resultSet.getDouble("last_y"), lastWorldName.equals(worldName) && resultSet.getDouble("last_z") == 0.0 ? z : resultSet.getDouble("last_z"), resultSet.getDouble("vanilla_speed"), resultSet.getDouble("vanilla_jump"), resultSet.getDouble("vanilla_max_health"), resultSet.getDouble("speed_rating"), resultSet.getDouble("jump_rating"), resultSet.getDouble("health_rating"), resultSet.getDouble("overall_score"), resultSet.getDouble("breeding_quality"), parseRarity(resultSet.getString("rarity")), resultSet.getLong("claimed_at"), resultSet.getBoolean("favorite"), resultSet.getBoolean("alive"), resultSet.getBoolean("shared"), resultSet.getBoolean("has_stable"), resultSet.getBoolean("at_stable"), resultSet.getBoolean("stored")));
            }
            return horses;
        } catch (SQLException | IllegalArgumentException exception) { throw new IllegalStateException("Could not load horses from MySQL: ", exception); }
    }
    /**
     * Replaces the whole horses table with the given collection, so rows for horses not in it are
     * deleted. Every row shares one updated_at taken before the connection opens, and server_id is
     * this server's id for every row rather than a per-horse value.
     */
    @Override public void saveHorses(Collection<ClaimedHorse> horses) {
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        String deleteSql = "DELETE FROM `" + this.horsesTable + "`";
        String insertSql = "INSERT INTO `" + this.horsesTable + "` (horse_uuid, owner_uuid, owner_name, horse_index, horse_name, mount_type, horse_color, horse_style, inventory_data, rarity, server_id, stable_server_id, world_name, x, y, z, last_world_name, last_x, last_y, last_z, yaw, pitch, vanilla_speed, vanilla_jump, vanilla_max_health, speed_rating, jump_rating, health_rating, overall_score, breeding_quality, claimed_at, updated_at, favorite, alive, shared, has_stable, at_stable, `stored`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        long updatedAt = System.currentTimeMillis();
        try (Connection connection = openConnection()) {
            // Autocommit is turned off so the delete and every insert form one transaction;
            // otherwise a failed insert would leave the table emptied by the delete.
            connection.setAutoCommit(false);
            try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql); PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                // The delete runs before any insert, so re-saving a horse already in the table
                // cannot collide with its primary key; a horse UUID repeated inside the collection
                // itself still fails the batch.
                deleteStatement.executeUpdate();
                for (ClaimedHorse horse : horses) {
                    insertStatement.setString(1, horse.getHorseUuid().toString());
                    insertStatement.setString(2, horse.getOwnerUuid().toString());
                    insertStatement.setString(3, horse.getOwnerName());
                    insertStatement.setInt(4, horse.getHorseIndex());
                    insertStatement.setString(5, horse.getHorseName());
                    insertStatement.setString(6, horse.getMountType());
                    insertStatement.setString(7, horse.getHorseColor());
                    insertStatement.setString(8, horse.getHorseStyle());
                    insertStatement.setString(9, horse.getInventoryData());
                    insertStatement.setString(10, horse.getRarity().name());
                    insertStatement.setString(11, this.plugin.getServerId());
                    insertStatement.setString(12, horse.getStableServerId());
                    insertStatement.setString(13, horse.getWorldName());
                    insertStatement.setDouble(14, horse.getX());
                    insertStatement.setDouble(15, horse.getY());
                    insertStatement.setDouble(16, horse.getZ());
                    insertStatement.setString(17, horse.getLastWorldName());
                    insertStatement.setDouble(18, horse.getLastX());
                    insertStatement.setDouble(19, horse.getLastY());
                    insertStatement.setDouble(20, horse.getLastZ());
                    // Yaw and pitch are always written as 0.0, and loadHorses never reads them.
                    insertStatement.setDouble(21, 0.0);
                    insertStatement.setDouble(22, 0.0);
                    insertStatement.setDouble(23, horse.getRawSpeed());
                    insertStatement.setDouble(24, horse.getRawJump());
                    insertStatement.setDouble(25, horse.getRawHealth());
                    insertStatement.setDouble(26, horse.getSpeedRating());
                    insertStatement.setDouble(27, horse.getJumpRating());
                    insertStatement.setDouble(28, horse.getHealthRating());
                    insertStatement.setDouble(29, horse.getOverallScore());
                    insertStatement.setDouble(30, horse.getBreedingQuality());
                    insertStatement.setLong(31, horse.getClaimedAt());
                    insertStatement.setLong(32, updatedAt);
                    insertStatement.setBoolean(33, horse.isFavorite());
                    insertStatement.setBoolean(34, horse.isAlive());
                    insertStatement.setBoolean(35, horse.isShared());
                    insertStatement.setBoolean(36, horse.hasStable());
                    insertStatement.setBoolean(37, horse.isAtStable());
                    insertStatement.setBoolean(38, horse.isStored());
                    // Rows are queued and sent together by executeBatch; an empty collection gives
                    // an empty batch, so the commit leaves the table empty.
                    insertStatement.addBatch();
                }
                // Commit happens only after the whole batch succeeds. On an SQLException or
                // RuntimeException the transaction is rolled back and the exception rethrown, and
                // autocommit is restored in every case. A RuntimeException such as a
                // NullPointerException from a null getter escapes unwrapped, because the outer
                // catch handles only SQLException.
                insertStatement.executeBatch(); connection.commit();
            } catch (SQLException | RuntimeException exception) { connection.rollback(); throw exception; } finally { connection.setAutoCommit(true); }
        } catch (SQLException exception) { throw new IllegalStateException("Could not save horses to MySQL: ", exception); }
    }
    /**
     * Only ACTIVE rows are read, keyed by listing UUID. A price_type of ITEM, in any letter case,
     * builds an item price; any other value, such as the VAULT column default, leaves the item
     * price null when it is passed to MarketListing.
     */
    @Override public Map<UUID, MarketListing> loadMarketListings() {
        Map<UUID, MarketListing> listings = new LinkedHashMap<>();
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        String sql = "SELECT * FROM `" + this.marketTable + "` WHERE `status` = 'ACTIVE'";
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID listingUuid = UUID.fromString(resultSet.getString("listing_uuid"));
                UUID horseUuid = UUID.fromString(resultSet.getString("horse_uuid"));
                UUID sellerUuid = UUID.fromString(resultSet.getString("seller_uuid"));
                com.telvetor.noblesteeds.currency.ItemCurrencyPrice itemCurrencyPrice = null;
                if ("ITEM".equalsIgnoreCase(resultSet.getString("price_type"))) {
                    String itemMaterialValue = resultSet.getString("item_material");
                    // The stored value is parsed alone first, and only if that returns null is it
                    // retried with item_amount appended after a colon. Example: item_material
                    // "DIAMOND" with item_amount 5 is retried as "DIAMOND:5". If both attempts
                    // return null, the listing is still loaded with a null item price.
                    itemCurrencyPrice = com.telvetor.noblesteeds.currency.ItemCurrencyPrice.parse(itemMaterialValue);
                    if (itemCurrencyPrice == null) itemCurrencyPrice = com.telvetor.noblesteeds.currency.ItemCurrencyPrice.parse(itemMaterialValue + ":" + resultSet.getInt("item_amount"));
                }
                listings.put(listingUuid, new MarketListing(listingUuid, horseUuid, sellerUuid, resultSet.getString("seller_name"), resultSet.getString("horse_name"), resultSet.getString("listing_server_id"), parseRarity(resultSet.getString("rarity")), resultSet.getDouble("price"), itemCurrencyPrice, resultSet.getDouble("speed_rating"), resultSet.getDouble("jump_rating"), resultSet.getDouble("health_rating"), resultSet.getDouble("overall_score"), resultSet.getLong("listed_at")));
            }
            return listings;
        } catch (SQLException | IllegalArgumentException exception) { throw new IllegalStateException("Could not load market listings from MySQL: ", exception); }
    }
    /**
     * Uses the same delete-all-then-batch-insert transaction as saveHorses; every listing is
     * stored with status ACTIVE, and all rows share one updated_at timestamp.
     */
    @Override public void saveMarketListings(Collection<MarketListing> listings) {
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        String deleteSql = "DELETE FROM `" + this.marketTable + "`";
        String insertSql = "INSERT INTO `" + this.marketTable + "` (listing_uuid, horse_uuid, seller_uuid, seller_name, horse_name, rarity, price, price_type, item_material, item_amount, listing_server_id, status, speed_rating, jump_rating, health_rating, overall_score, listed_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        long updatedAt = System.currentTimeMillis();
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql); PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                deleteStatement.executeUpdate();
                for (MarketListing listing : listings) {
                    insertStatement.setString(1, listing.getListingId().toString());
                    insertStatement.setString(2, listing.getHorseUuid().toString());
                    insertStatement.setString(3, listing.getSellerUuid().toString());
                    insertStatement.setString(4, listing.getSellerName());
                    insertStatement.setString(5, listing.getHorseName());
                    insertStatement.setString(6, listing.getRarity().name());
                    insertStatement.setDouble(7, listing.getPrice());
                    // The listing's storage-value getters supply these three columns, so they
                    // decide how an item price is split between item_material and item_amount.
                    insertStatement.setString(8, listing.getPriceTypeStorageValue());
                    insertStatement.setString(9, listing.getItemMaterialStorageValue());
                    insertStatement.setInt(10, listing.getItemAmountStorageValue());
                    insertStatement.setString(11, listing.getListingServerId());
                    insertStatement.setString(12, "ACTIVE");
                    insertStatement.setDouble(13, listing.getSpeedRating());
                    insertStatement.setDouble(14, listing.getJumpRating());
                    insertStatement.setDouble(15, listing.getHealthRating());
                    insertStatement.setDouble(16, listing.getOverallScore());
                    insertStatement.setLong(17, listing.getListedAt());
                    insertStatement.setLong(18, updatedAt);
                    insertStatement.addBatch();
                }
                insertStatement.executeBatch(); connection.commit();
            } catch (SQLException | RuntimeException exception) { connection.rollback(); throw exception; } finally { connection.setAutoCommit(true); }
        } catch (SQLException exception) { throw new IllegalStateException("Could not save market listings to MySQL: ", exception); }
    }

    /**
     * Returns every share row as a list in result order; there are no repeated horse and player
     * pairs to merge because the table's primary key forbids them.
     */
    @Override
    public Collection<HorseShareEntry> loadHorseShares() {
        Collection<HorseShareEntry> entries = new ArrayList<>();
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        String sql = "SELECT * FROM `" + this.shareTable + "`";
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) entries.add(new HorseShareEntry(UUID.fromString(resultSet.getString("horse_uuid")), UUID.fromString(resultSet.getString("player_uuid")), resultSet.getString("player_name")));
            return entries;
        } catch (SQLException | IllegalArgumentException exception) { throw new IllegalStateException("Could not load horse shares from MySQL: ", exception); }
    }

    /**
     * Rewrites the share table from the collection in one transaction. A null collection or null
     * entry throws NullPointerException inside the inner try, which rolls back and then propagates
     * unwrapped.
     */
    @Override
    public void saveHorseShares(Collection<HorseShareEntry> shares) {
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        String deleteSql = "DELETE FROM `" + this.shareTable + "`";
        String insertSql = "INSERT INTO `" + this.shareTable + "` (horse_uuid, player_uuid, player_name) VALUES (?, ?, ?)";
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql); PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                deleteStatement.executeUpdate();
                for (HorseShareEntry share : shares) {
                    insertStatement.setString(1, share.getHorseUuid().toString());
                    insertStatement.setString(2, share.getPlayerUuid().toString());
                    insertStatement.setString(3, share.getPlayerName());
                    insertStatement.addBatch();
                }
                insertStatement.executeBatch();
                connection.commit();
            } catch (SQLException | RuntimeException exception) { connection.rollback(); throw exception; } finally { connection.setAutoCommit(true); }
        } catch (SQLException exception) { throw new IllegalStateException("Could not save horse shares to MySQL: ", exception); }
    }

    /**
     * Collects every stored horse UUID into an insertion-ordered set; the primary key means each
     * UUID appears at most once.
     */
    @Override
    public Set<UUID> loadAutoStableMounts() {
        Set<UUID> enabledMounts = new LinkedHashSet<>();
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        String sql = "SELECT `horse_uuid` FROM `" + this.autoStableTable + "`";
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) enabledMounts.add(UUID.fromString(resultSet.getString("horse_uuid")));
            return enabledMounts;
        } catch (SQLException | IllegalArgumentException exception) { throw new IllegalStateException("Could not load auto-stable data from MySQL: ", exception); }
    }

    /**
     * Unlike saveHorseShares, this method accepts a null collection and null entries: a null
     * collection simply leaves the table empty after the delete, and null UUIDs are skipped. A
     * UUID repeated in the collection breaks the primary key and rolls everything back.
     */
    @Override
    public void saveAutoStableMounts(Collection<UUID> mountUuids) {
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        String deleteSql = "DELETE FROM `" + this.autoStableTable + "`";
        String insertSql = "INSERT INTO `" + this.autoStableTable + "` (`horse_uuid`) VALUES (?)";
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql); PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                deleteStatement.executeUpdate();
                // The if-continue-else form only skips null entries; each non-null UUID is bound
                // to the single placeholder and queued.
                if (mountUuids != null) for (UUID mountUuid : mountUuids) if (mountUuid == null) continue; else { insertStatement.setString(1, mountUuid.toString()); insertStatement.addBatch(); }
                insertStatement.executeBatch();
                connection.commit();
            } catch (SQLException | RuntimeException exception) { connection.rollback(); throw exception; } finally { connection.setAutoCommit(true); }
        } catch (SQLException exception) { throw new IllegalStateException("Could not save auto-stable data to MySQL: ", exception); }
    }

    /**
     * Delegates to a new SqlShopItems built with openConnection and the sanitized shop table name;
     * only the availability check is done in this class.
     */
    @Override
    public Map<UUID, com.telvetor.noblesteeds.shop.ShopItem> loadShopItems() {
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }

        return new SqlShopItems(this::openConnection, this.shopTable).load();
    }

    /**
     * Saving is delegated the same way, to a fresh SqlShopItems on each call, after the same
     * availability check.
     */
    @Override
    public void saveShopItems(Collection<com.telvetor.noblesteeds.shop.ShopItem> items) {
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }

        new SqlShopItems(this::openConnection, this.shopTable).save(items);
    }

    /**
     * Reads every payout row keyed by payout UUID. Unlike market listings, a payout whose item
     * price cannot be parsed either way is skipped rather than loaded with a null price. Because
     * saves delete every row first, a skipped payout is not written back unless the caller
     * supplies it again.
     */
    @Override
    public Map<UUID, com.telvetor.noblesteeds.data.MarketItemPayout> loadMarketItemPayouts() {
        Map<UUID, com.telvetor.noblesteeds.data.MarketItemPayout> payouts = new LinkedHashMap<>();
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        String sql = "SELECT * FROM `" + this.marketItemPayoutTable + "`";
        try (Connection connection = openConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID payoutUuid = UUID.fromString(resultSet.getString("payout_uuid"));
                String itemMaterialValue = resultSet.getString("item_material");
                com.telvetor.noblesteeds.currency.ItemCurrencyPrice itemCurrencyPrice = com.telvetor.noblesteeds.currency.ItemCurrencyPrice.parse(itemMaterialValue);
                // This is the same two-step parse as in loadMarketListings: the whole stored value
                // first, then the value with item_amount appended after a colon.
                if (itemCurrencyPrice == null) itemCurrencyPrice = com.telvetor.noblesteeds.currency.ItemCurrencyPrice.parse(itemMaterialValue + ":" + resultSet.getInt("item_amount"));
                if (itemCurrencyPrice == null) continue;
                // A malformed seller or buyer UUID throws IllegalArgumentException and fails the
                // whole load, unlike an unparseable item price.
                payouts.put(payoutUuid, new com.telvetor.noblesteeds.data.MarketItemPayout(payoutUuid, UUID.fromString(resultSet.getString("seller_uuid")), resultSet.getString("seller_name"), UUID.fromString(resultSet.getString("buyer_uuid")), resultSet.getString("buyer_name"), resultSet.getString("horse_name"), itemCurrencyPrice, resultSet.getLong("created_at")));
            }
            return payouts;
        } catch (SQLException | IllegalArgumentException exception) {
            throw new IllegalStateException("Could not load market item payouts from MySQL: ", exception);
        }
    }

    /**
     * Null entries and payouts without an item price are skipped. The item price goes whole into
     * item_material via toStorageValue, and item_amount is written as 0. On reload, the first
     * parse of item_material alone therefore carries the price, and the ":0" retry applies only if
     * that parse fails.
     */
    @Override
    public void saveMarketItemPayouts(Collection<com.telvetor.noblesteeds.data.MarketItemPayout> payouts) {
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        String deleteSql = "DELETE FROM `" + this.marketItemPayoutTable + "`";
        String insertSql = "INSERT INTO `" + this.marketItemPayoutTable + "` (payout_uuid, seller_uuid, seller_name, buyer_uuid, buyer_name, horse_name, item_material, item_amount, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql); PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                deleteStatement.executeUpdate();
                if (payouts != null) for (com.telvetor.noblesteeds.data.MarketItemPayout payout : payouts) {
                    if (payout == null || payout.getItemCurrencyPrice() == null) continue;
                    insertStatement.setString(1, payout.getPayoutId().toString());
                    insertStatement.setString(2, payout.getSellerUuid().toString());
                    insertStatement.setString(3, payout.getSellerName());
                    insertStatement.setString(4, payout.getBuyerUuid().toString());
                    insertStatement.setString(5, payout.getBuyerName());
                    insertStatement.setString(6, payout.getHorseName());
                    insertStatement.setString(7, payout.getItemCurrencyPrice().toStorageValue());
                    insertStatement.setInt(8, 0);
                    insertStatement.setLong(9, payout.getCreatedAt());
                    insertStatement.addBatch();
                }
                insertStatement.executeBatch();
                connection.commit();
            } catch (SQLException | RuntimeException exception) {
                connection.rollback();
                throw exception;
            } finally { connection.setAutoCommit(true); }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not save market item payouts to MySQL: ", exception);
        }
    }

    /**
     * Changes a column to LONGTEXT unless SHOW COLUMNS reports its Type as longtext, in any letter
     * case. If the column is missing, result.next() is false and the MODIFY runs anyway, which
     * MySQL rejects with an SQLException; initialize avoids this by calling ensureColumn for the
     * same column first.
     */
    private void ensureItemPayloadColumn(Connection connection, String tableName, String columnName, String alterSql) throws SQLException {
        try (PreparedStatement query = connection.prepareStatement("SHOW COLUMNS FROM `" + tableName + "` LIKE ?")) {
            query.setString(1, columnName);
            try (ResultSet result = query.executeQuery()) {
                if (result.next() && result.getString("Type").equalsIgnoreCase("longtext")) return;
            }
        }
        try (Statement statement = connection.createStatement()) { statement.executeUpdate(alterSql); }
    }
    /**
     * Runs alterSql only when SHOW COLUMNS returns no row for columnName; an existing column is
     * left unchanged even if its type or default differs from alterSql.
     */
    private void ensureColumn(Connection connection, String tableName, String columnName, String alterSql) throws SQLException {
        String sql = "SHOW COLUMNS FROM `" + tableName + "` LIKE ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, columnName);
            try (ResultSet resultSet = statement.executeQuery()) { if (resultSet.next()) return; }
        }
        try (Statement statement = connection.createStatement()) { statement.executeUpdate(alterSql); }
    }

    private Connection openConnection() throws SQLException {
        String host = this.plugin.getStorageSettings().getMysqlHost();
        int port = this.plugin.getStorageSettings().getMysqlPort();
        String database = this.plugin.getStorageSettings().getMysqlDatabase();
        String username = this.plugin.getStorageSettings().getMysqlUsername();
        String password = this.plugin.getStorageSettings().getMysqlPassword();
        String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=" + this.plugin.getStorageSettings().isMysqlUseSsl() + "&allowPublicKeyRetrieval=true&useUnicode=true&characterEncoding=utf8";
        return DriverManager.getConnection(url, username, password);
    }

    /**
     * Replaces every character other than an ASCII letter, digit or underscore with an underscore,
     * so the name can be spliced between backticks; for example, "my-prefix.horses" becomes
     * "my_prefix_horses". Null or blank input yields the fixed name noblesteeds_table.
     */
    private String sanitizeTableName(String tableName) {
        if (tableName == null || tableName.trim().isEmpty()) return "noblesteeds_table";
        return tableName.replaceAll("[^A-Za-z0-9_]", "_");
    }
    /**
     * Trims and upper-cases the value before matching enum constant names, so " common " reads as
     * COMMON; null, or any name HorseRarity does not define, also falls back to COMMON instead of
     * failing the load.
     */
    private HorseRarity parseRarity(String value) {
        if (value == null) return HorseRarity.COMMON;
        try { return HorseRarity.valueOf(value.trim().toUpperCase()); } catch (IllegalArgumentException exception) { return HorseRarity.COMMON; }
    }
    /**
     * Data documents are read through a fresh SqlDataDocuments that uses openConnection; the true
     * argument matches the one passed to SqlDataDocuments.initialize during initialize.
     */
    @Override public YamlConfiguration loadDataDocument(DataDocument document) {
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        return new SqlDataDocuments(this::openConnection, true).load(document);
    }
    /**
     * Saving is delegated the same way, after the same availability check, to a new
     * SqlDataDocuments built with the same true argument.
     */
    @Override public void saveDataDocument(DataDocument document, YamlConfiguration data) {
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        new SqlDataDocuments(this::openConnection, true).save(document, data);
    }
}
