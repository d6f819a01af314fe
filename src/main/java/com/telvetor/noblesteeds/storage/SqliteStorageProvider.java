/*
 * Persists the plugin's horses, market listings, horse shares, auto-stable mounts and item payouts
 * in a local SQLite file, plus YAML data documents and shop items through the SqlDataDocuments and
 * SqlShopItems helpers. initialize must run first: it loads the driver, creates or upgrades every
 * table, and only on full success sets the available flag that every load and save method checks
 * before doing any work. Each call opens its own short-lived connection. Loads rebuild in-memory
 * objects row by row. Saves replace a whole table inside one transaction: delete every row,
 * batch-insert the given collection, then commit, or roll back and rethrow on failure.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.NobleSteedsPlugin;
import com.telvetor.noblesteeds.currency.ItemCurrencyPrice;
import com.telvetor.noblesteeds.data.ClaimedHorse;
import com.telvetor.noblesteeds.data.HorseShareEntry;
import com.telvetor.noblesteeds.data.MarketItemPayout;
import com.telvetor.noblesteeds.data.MarketListing;
import com.telvetor.noblesteeds.rarity.HorseRarity;
import com.telvetor.noblesteeds.shop.ShopItem;

import java.io.File;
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
 * StorageProvider backed by a single SQLite file whose path comes from the plugin's storage
 * settings; it holds no connection between calls, only the plugin reference and the availability
 * flag.
 */
public final class SqliteStorageProvider implements StorageProvider {
    /**
     * Source of the storage settings (database file path), the logger used during initialization,
     * and the server id written into every horse row.
     */
    private final NobleSteedsPlugin plugin;
    /**
     * Set true only at the very end of a fully successful initialize; every load and save method
     * throws IllegalStateException while it is false.
     */
    private boolean available;

    /**
     * Does no I/O; the database is not touched until initialize is called.
     */
    public SqliteStorageProvider(NobleSteedsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.SQLITE;
    }

    /**
     * Brings the database to the current schema: ensure the folder exists, load the JDBC driver,
     * create missing tables, add missing columns, then let the helper classes set up their own
     * tables, in that order on one connection.
     */
    @Override
    public void initialize() {
        // Reset first so a repeated initialize that fails part-way leaves the provider unusable
        // instead of keeping an earlier true value.
        this.available = false;
        // The same settings lookup is repeated in openConnection, so the folder created here is
        // the one the connection URL points at.
        File file = this.plugin.getStorageSettings().getSqliteFile();
        File parent = file.getParentFile();
        // A folder that cannot be created only logs a warning; initialization still goes on to try
        // the driver and the connection.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            this.plugin.getLogger().warning("Could not create SQLite data folder.");
        }
        // Loading the org.sqlite.JDBC class registers the driver with DriverManager; without it,
        // the jdbc:sqlite URL in openConnection would have no driver to handle it.
        try {
            Class.forName("org.sqlite.JDBC");
        }
        catch (ClassNotFoundException exception) {
            this.plugin.getLogger().severe("SQLite JDBC driver was not found in the server runtime.");
            return;
        }
        // One connection and one statement serve all the CREATE TABLE statements; the ensureColumn
        // calls reuse the same connection and open their own statements.
        try (Connection connection = this.openConnection();
             Statement statement = connection.createStatement()) {
            // The horses table declares every current column, so on a fresh database the
            // ensureColumn checks below find all of them and change nothing.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS noblesteeds_horses ("
                    + "horse_uuid TEXT PRIMARY KEY,"
                    + "owner_uuid TEXT NOT NULL,"
                    + "owner_name TEXT NOT NULL,"
                    + "horse_index INTEGER NOT NULL DEFAULT 0,"
                    + "horse_name TEXT NOT NULL,"
                    + "mount_type TEXT NOT NULL DEFAULT 'HORSE',"
                    + "horse_color TEXT NOT NULL DEFAULT 'BROWN',"
                    + "horse_style TEXT NOT NULL DEFAULT 'NONE',"
                    + "inventory_data TEXT NOT NULL DEFAULT '',"
                    + "rarity TEXT NOT NULL,"
                    + "server_id TEXT NOT NULL,"
                    + "stable_server_id TEXT NOT NULL DEFAULT '',"
                    + "world_name TEXT NOT NULL,"
                    + "x REAL NOT NULL,"
                    + "y REAL NOT NULL,"
                    + "z REAL NOT NULL,"
                    + "last_world_name TEXT NOT NULL DEFAULT '',"
                    + "last_x REAL NOT NULL DEFAULT 0,"
                    + "last_y REAL NOT NULL DEFAULT 0,"
                    + "last_z REAL NOT NULL DEFAULT 0,"
                    + "yaw REAL NOT NULL DEFAULT 0,"
                    + "pitch REAL NOT NULL DEFAULT 0,"
                    + "vanilla_speed REAL NOT NULL,"
                    + "vanilla_jump REAL NOT NULL,"
                    + "vanilla_max_health REAL NOT NULL,"
                    + "speed_rating REAL NOT NULL,"
                    + "jump_rating REAL NOT NULL,"
                    + "health_rating REAL NOT NULL,"
                    + "overall_score REAL NOT NULL,"
                    + "breeding_quality REAL NOT NULL DEFAULT 0,"
                    + "claimed_at INTEGER NOT NULL,"
                    + "updated_at INTEGER NOT NULL,"
                    + "favorite INTEGER NOT NULL DEFAULT 0,"
                    + "alive INTEGER NOT NULL DEFAULT 1,"
                    + "shared INTEGER NOT NULL DEFAULT 0,"
                    + "has_stable INTEGER NOT NULL DEFAULT 0,"
                    + "at_stable INTEGER NOT NULL DEFAULT 0,"
                    + "stored INTEGER NOT NULL DEFAULT 0"
                    + ");");
            // Market listings keep both a numeric price and item-currency fields; price_type picks
            // which one applies when listings are loaded.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS noblesteeds_market_listings ("
                    + "listing_uuid TEXT PRIMARY KEY,"
                    + "horse_uuid TEXT NOT NULL,"
                    + "seller_uuid TEXT NOT NULL,"
                    + "seller_name TEXT NOT NULL,"
                    + "horse_name TEXT NOT NULL,"
                    + "rarity TEXT NOT NULL,"
                    + "price REAL NOT NULL,"
                    + "price_type TEXT NOT NULL DEFAULT 'VAULT',"
                    + "item_material TEXT NOT NULL DEFAULT '',"
                    + "item_amount INTEGER NOT NULL DEFAULT 0,"
                    + "listing_server_id TEXT NOT NULL DEFAULT '',"
                    + "status TEXT NOT NULL DEFAULT 'ACTIVE',"
                    + "speed_rating REAL NOT NULL,"
                    + "jump_rating REAL NOT NULL,"
                    + "health_rating REAL NOT NULL,"
                    + "overall_score REAL NOT NULL,"
                    + "listed_at INTEGER NOT NULL,"
                    + "updated_at INTEGER NOT NULL"
                    + ");");
            // The composite key allows at most one share row per horse and player pair, so a
            // collection holding the same pair twice makes saveHorseShares fail its batch and roll
            // back.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS noblesteeds_horse_shares ("
                    + "horse_uuid TEXT NOT NULL,"
                    + "player_uuid TEXT NOT NULL,"
                    + "player_name TEXT NOT NULL,"
                    + "PRIMARY KEY (horse_uuid, player_uuid)"
                    + ");");
            // Holds only the ids of mounts that have auto-stabling enabled; a mount is enabled
            // exactly when its id has a row here.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS noblesteeds_auto_stable ("
                    + "horse_uuid TEXT PRIMARY KEY"
                    + ");");
            // Item payouts are keyed by their own payout id; the full item price is stored as text
            // in item_material.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS noblesteeds_market_item_payouts ("
                    + "payout_uuid TEXT PRIMARY KEY,"
                    + "seller_uuid TEXT NOT NULL,"
                    + "seller_name TEXT NOT NULL,"
                    + "buyer_uuid TEXT NOT NULL,"
                    + "buyer_name TEXT NOT NULL,"
                    + "horse_name TEXT NOT NULL,"
                    + "item_material TEXT NOT NULL,"
                    + "item_amount INTEGER NOT NULL,"
                    + "created_at INTEGER NOT NULL"
                    + ");");
            this.ensureColumn(connection, "noblesteeds_horses", "horse_index", "ALTER TABLE noblesteeds_horses ADD COLUMN horse_index INTEGER NOT NULL DEFAULT 0");
            this.ensureColumn(connection, "noblesteeds_horses", "mount_type", "ALTER TABLE noblesteeds_horses ADD COLUMN mount_type TEXT NOT NULL DEFAULT 'HORSE'");
            this.ensureColumn(connection, "noblesteeds_horses", "horse_color", "ALTER TABLE noblesteeds_horses ADD COLUMN horse_color TEXT NOT NULL DEFAULT 'BROWN'");
            this.ensureColumn(connection, "noblesteeds_horses", "horse_style", "ALTER TABLE noblesteeds_horses ADD COLUMN horse_style TEXT NOT NULL DEFAULT 'NONE'");
            this.ensureColumn(connection, "noblesteeds_horses", "inventory_data", "ALTER TABLE noblesteeds_horses ADD COLUMN inventory_data TEXT NOT NULL DEFAULT ''");
            this.ensureColumn(connection, "noblesteeds_horses", "stable_server_id", "ALTER TABLE noblesteeds_horses ADD COLUMN stable_server_id TEXT NOT NULL DEFAULT ''");
            this.ensureColumn(connection, "noblesteeds_horses", "last_world_name", "ALTER TABLE noblesteeds_horses ADD COLUMN last_world_name TEXT NOT NULL DEFAULT ''");
            this.ensureColumn(connection, "noblesteeds_horses", "last_x", "ALTER TABLE noblesteeds_horses ADD COLUMN last_x REAL NOT NULL DEFAULT 0");
            this.ensureColumn(connection, "noblesteeds_horses", "last_y", "ALTER TABLE noblesteeds_horses ADD COLUMN last_y REAL NOT NULL DEFAULT 0");
            this.ensureColumn(connection, "noblesteeds_horses", "last_z", "ALTER TABLE noblesteeds_horses ADD COLUMN last_z REAL NOT NULL DEFAULT 0");
            this.ensureColumn(connection, "noblesteeds_horses", "favorite", "ALTER TABLE noblesteeds_horses ADD COLUMN favorite INTEGER NOT NULL DEFAULT 0");
            this.ensureColumn(connection, "noblesteeds_horses", "alive", "ALTER TABLE noblesteeds_horses ADD COLUMN alive INTEGER NOT NULL DEFAULT 1");
            this.ensureColumn(connection, "noblesteeds_horses", "shared", "ALTER TABLE noblesteeds_horses ADD COLUMN shared INTEGER NOT NULL DEFAULT 0");
            this.ensureColumn(connection, "noblesteeds_horses", "has_stable", "ALTER TABLE noblesteeds_horses ADD COLUMN has_stable INTEGER NOT NULL DEFAULT 0");
            this.ensureColumn(connection, "noblesteeds_horses", "at_stable", "ALTER TABLE noblesteeds_horses ADD COLUMN at_stable INTEGER NOT NULL DEFAULT 0");
            this.ensureColumn(connection, "noblesteeds_horses", "stored", "ALTER TABLE noblesteeds_horses ADD COLUMN stored INTEGER NOT NULL DEFAULT 0");
            this.ensureColumn(connection, "noblesteeds_horses", "breeding_quality", "ALTER TABLE noblesteeds_horses ADD COLUMN breeding_quality REAL NOT NULL DEFAULT 0");
            // The same upgrade step for the market listings table; older listing rows get
            // price_type 'VAULT' and empty item fields, which loadMarketListings reads as having
            // no item currency.
            this.ensureColumn(connection, "noblesteeds_market_listings", "price_type", "ALTER TABLE noblesteeds_market_listings ADD COLUMN price_type TEXT NOT NULL DEFAULT 'VAULT'");
            this.ensureColumn(connection, "noblesteeds_market_listings", "item_material", "ALTER TABLE noblesteeds_market_listings ADD COLUMN item_material TEXT NOT NULL DEFAULT ''");
            this.ensureColumn(connection, "noblesteeds_market_listings", "item_amount", "ALTER TABLE noblesteeds_market_listings ADD COLUMN item_amount INTEGER NOT NULL DEFAULT 0");
            this.ensureColumn(connection, "noblesteeds_market_listings", "listing_server_id", "ALTER TABLE noblesteeds_market_listings ADD COLUMN listing_server_id TEXT NOT NULL DEFAULT ''");
            // Runs after the built-in tables so a failure in either helper skips the flag below
            // and the provider stays unavailable.
            SqlDataDocuments.initialize(connection, false);
            SqlShopItems.initializeSqlite(connection);
            // Reached only when every statement above succeeded; any SQLException jumps to the
            // catch and leaves available false.
            this.available = true;
        }
        catch (SQLException exception) {
            // Failures are logged rather than thrown, so callers must check isAvailable after
            // initialize.
            this.plugin.getLogger().severe("Could not initialize SQLite storage: " + exception.getMessage());
        }
    }

    @Override
    public boolean isAvailable() {
        return this.available;
    }

    /**
     * Reads every horse row into a map keyed by horse id, in the order the query returns rows.
     */
    @Override
    public Map<UUID, ClaimedHorse> loadHorses() {
        LinkedHashMap<UUID, ClaimedHorse> horses = new LinkedHashMap<UUID, ClaimedHorse>();
        // The map is built before this check but is never returned when the provider is
        // unavailable.
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }
        String sql = "SELECT * FROM noblesteeds_horses";
        try (Connection connection = this.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // A malformed id makes UUID.fromString throw IllegalArgumentException, which the
                // catch below wraps, so one bad row fails the whole load instead of being skipped.
                UUID horseUuid = UUID.fromString(resultSet.getString("horse_uuid"));
                UUID ownerUuid = UUID.fromString(resultSet.getString("owner_uuid"));
                String worldName = resultSet.getString("world_name");
                double x = resultSet.getDouble("x");
                double y = resultSet.getDouble("y");
                double z = resultSet.getDouble("z");
                String lastWorldName = resultSet.getString("last_world_name");
                // Example: a row with world_name "world", x 120.5 and the upgrade default
                // last_world_name '' and last_x 0 loads with last world "world" and last x 120.5.
                // A last coordinate of exactly 0.0 in the same world is always read as the current
                // coordinate. Yaw, pitch, server_id and updated_at are not read back.
                if (lastWorldName == null || lastWorldName.trim().isEmpty()) {
                    lastWorldName = worldName;
                }
                // Rows without a stored last location fall back to the current position
                horses.put(horseUuid, new ClaimedHorse(horseUuid, ownerUuid, resultSet.getString("owner_name"), resultSet.getInt("horse_index"), resultSet.getString("horse_name"), resultSet.getString("mount_type"), resultSet.getString("horse_color"), resultSet.getString("horse_style"), resultSet.getString("inventory_data"), worldName, resultSet.getString("stable_server_id"), x, y, z, lastWorldName, lastWorldName.equals(worldName) && resultSet.getDouble("last_x") == 0.0 ? x : resultSet.getDouble("last_x"), lastWorldName.equals(worldName) && resultSet.getDouble("last_y") == 0.0 ? y : resultSet.getDouble("last_y"), lastWorldName.equals(worldName) && resultSet.getDouble("last_z") == 0.0 ? z : resultSet.getDouble("last_z"), resultSet.getDouble("vanilla_speed"), resultSet.getDouble("vanilla_jump"), resultSet.getDouble("vanilla_max_health"), resultSet.getDouble("speed_rating"), resultSet.getDouble("jump_rating"), resultSet.getDouble("health_rating"), resultSet.getDouble("overall_score"), resultSet.getDouble("breeding_quality"), this.parseRarity(resultSet.getString("rarity")), resultSet.getLong("claimed_at"), resultSet.getInt("favorite") == 1, resultSet.getInt("alive") == 1, resultSet.getInt("shared") == 1, resultSet.getInt("has_stable") == 1, resultSet.getInt("at_stable") == 1, resultSet.getInt("stored") == 1));
            }
        }
        catch (SQLException | IllegalArgumentException exception) {
            // Both SQL errors and bad ids or enum text from the UUID parsing surface as one
            // IllegalStateException with the original as cause.
            throw new IllegalStateException("Could not load horses from SQLite: ", exception);
        }
        return horses;
    }

    /**
     * Replaces the whole horses table with the given collection in one transaction, so any horse
     * missing from the collection is deleted.
     */
    @Override
    public void saveHorses(Collection<ClaimedHorse> horses) {
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }
        // Deleting everything and reinserting keeps the table an exact copy of the collection;
        // duplicate horse ids in the collection break the primary key and roll back the save.
        String deleteSql = "DELETE FROM noblesteeds_horses";
        String insertSql = "INSERT INTO noblesteeds_horses (horse_uuid, owner_uuid, owner_name, horse_index, horse_name, mount_type, horse_color, horse_style, inventory_data, rarity, server_id, stable_server_id, world_name, x, y, z, last_world_name, last_x, last_y, last_z, yaw, pitch, vanilla_speed, vanilla_jump, vanilla_max_health, speed_rating, jump_rating, health_rating, overall_score, breeding_quality, claimed_at, updated_at, favorite, alive, shared, has_stable, at_stable, stored) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // One timestamp is taken before the loop, so every row written by a single save shares the
        // same updated_at.
        long updatedAt = System.currentTimeMillis();
        try (Connection connection = this.openConnection()) {
            // Turning auto-commit off makes the delete and all inserts a single unit; without it
            // the delete would commit alone and a failed insert would leave the table empty.
            connection.setAutoCommit(false);
            try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql);
                 PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                // There is no null check on the collection here, unlike the auto-stable and payout
                // savers; a null collection throws in the loop below and the delete is rolled
                // back.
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
                    // The rarity is stored by its enum constant name, which parseRarity turns back
                    // into the constant on load.
                    insertStatement.setString(10, horse.getRarity().name());
                    // Every row gets this server's id, not a value taken from the horse.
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
                    // Yaw and pitch are always written as zero, and loadHorses does not read them.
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
                    // Booleans are stored as 1 or 0; the loaders count only exactly 1 as true.
                    insertStatement.setInt(33, horse.isFavorite() ? 1 : 0);
                    insertStatement.setInt(34, horse.isAlive() ? 1 : 0);
                    insertStatement.setInt(35, horse.isShared() ? 1 : 0);
                    insertStatement.setInt(36, horse.hasStable() ? 1 : 0);
                    insertStatement.setInt(37, horse.isAtStable() ? 1 : 0);
                    insertStatement.setInt(38, horse.isStored() ? 1 : 0);
                    insertStatement.addBatch();
                }
                // An empty collection adds no batch entries, so the save leaves the table empty
                // and commits.
                insertStatement.executeBatch();
                connection.commit();
            }
            catch (SQLException | RuntimeException exception) {
                // Undoes the delete as well as any inserted rows, then rethrows: SQLExceptions are
                // wrapped by the outer catch, while RuntimeExceptions reach the caller unwrapped.
                connection.rollback();
                throw exception;
            }
            finally {
                // Restores the connection's default mode before try-with-resources closes it, on
                // success and on failure alike.
                connection.setAutoCommit(true);
            }
        }
        catch (SQLException exception) {
            // Covers failures to open the connection, to prepare statements, and errors rethrown
            // from the transaction.
            throw new IllegalStateException("Could not save horses to SQLite: ", exception);
        }
    }

    /**
     * Loads only listings whose status is ACTIVE, keyed by listing id; saveMarketListings writes
     * every row as ACTIVE, so after one of its saves this returns every stored listing.
     */
    @Override
    public Map<UUID, MarketListing> loadMarketListings() {
        LinkedHashMap<UUID, MarketListing> listings = new LinkedHashMap<UUID, MarketListing>();
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }
        // Rows with any other status stay in the table until the next save deletes them.
        String sql = "SELECT * FROM noblesteeds_market_listings WHERE status = 'ACTIVE'";
        try (Connection connection = this.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID listingUuid = UUID.fromString(resultSet.getString("listing_uuid"));
                UUID horseUuid = UUID.fromString(resultSet.getString("horse_uuid"));
                UUID sellerUuid = UUID.fromString(resultSet.getString("seller_uuid"));
                ItemCurrencyPrice itemCurrencyPrice = null;
                // Any price_type other than ITEM, in any letter case, leaves the item price null,
                // so the listing uses the numeric price column.
                if ("ITEM".equalsIgnoreCase(resultSet.getString("price_type"))) {
                    String itemMaterialValue = resultSet.getString("item_material");
                    // Tries the stored material text as a complete price first; only if parse
                    // returns null is the amount appended. For example, item_material "DIAMOND"
                    // with item_amount 5 is retried as "DIAMOND:5".
                    itemCurrencyPrice = ItemCurrencyPrice.parse(itemMaterialValue);
                    if (itemCurrencyPrice == null) {
                        itemCurrencyPrice = ItemCurrencyPrice.parse(itemMaterialValue + ":" + resultSet.getInt("item_amount"));
                    }
                }
                // If both parse attempts fail, the listing is still loaded, with a null item
                // price.
                listings.put(listingUuid, new MarketListing(listingUuid, horseUuid, sellerUuid, resultSet.getString("seller_name"), resultSet.getString("horse_name"), resultSet.getString("listing_server_id"), this.parseRarity(resultSet.getString("rarity")), resultSet.getDouble("price"), itemCurrencyPrice, resultSet.getDouble("speed_rating"), resultSet.getDouble("jump_rating"), resultSet.getDouble("health_rating"), resultSet.getDouble("overall_score"), resultSet.getLong("listed_at")));
            }
        }
        catch (SQLException | IllegalArgumentException exception) {
            throw new IllegalStateException("Could not load market listings from SQLite: ", exception);
        }
        return listings;
    }

    /**
     * Replaces every listing row with the given collection in one transaction, following the same
     * delete-then-batch-insert pattern as saveHorses.
     */
    @Override
    public void saveMarketListings(Collection<MarketListing> listings) {
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }
        // After this delete, rows of any status are gone, including non-ACTIVE ones that
        // loadMarketListings never returned.
        String deleteSql = "DELETE FROM noblesteeds_market_listings";
        String insertSql = "INSERT INTO noblesteeds_market_listings (listing_uuid, horse_uuid, seller_uuid, seller_name, horse_name, rarity, price, price_type, item_material, item_amount, listing_server_id, status, speed_rating, jump_rating, health_rating, overall_score, listed_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        long updatedAt = System.currentTimeMillis();
        try (Connection connection = this.openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql);
                 PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                deleteStatement.executeUpdate();
                for (MarketListing listing : listings) {
                    insertStatement.setString(1, listing.getListingId().toString());
                    insertStatement.setString(2, listing.getHorseUuid().toString());
                    insertStatement.setString(3, listing.getSellerUuid().toString());
                    insertStatement.setString(4, listing.getSellerName());
                    insertStatement.setString(5, listing.getHorseName());
                    insertStatement.setString(6, listing.getRarity().name());
                    insertStatement.setDouble(7, listing.getPrice());
                    // The type, material and amount come from the listing's own storage-value
                    // getters, and loadMarketListings reads them back through
                    // ItemCurrencyPrice.parse.
                    insertStatement.setString(8, listing.getPriceTypeStorageValue());
                    insertStatement.setString(9, listing.getItemMaterialStorageValue());
                    insertStatement.setInt(10, listing.getItemAmountStorageValue());
                    insertStatement.setString(11, listing.getListingServerId());
                    // Status is fixed to ACTIVE for every saved listing.
                    insertStatement.setString(12, "ACTIVE");
                    insertStatement.setDouble(13, listing.getSpeedRating());
                    insertStatement.setDouble(14, listing.getJumpRating());
                    insertStatement.setDouble(15, listing.getHealthRating());
                    insertStatement.setDouble(16, listing.getOverallScore());
                    insertStatement.setLong(17, listing.getListedAt());
                    insertStatement.setLong(18, updatedAt);
                    insertStatement.addBatch();
                }
                insertStatement.executeBatch();
                connection.commit();
            }
            catch (SQLException | RuntimeException exception) {
                // Rolls back the delete with the failed inserts and rethrows; only SQLExceptions
                // are wrapped by the outer catch.
                connection.rollback();
                throw exception;
            }
            finally {
                connection.setAutoCommit(true);
            }
        }
        catch (SQLException exception) {
            // Failures come back to the caller as one IllegalStateException, mirroring the other
            // savers.
            throw new IllegalStateException("Could not save market listings to SQLite: ", exception);
        }
    }

    /**
     * Returns one entry per stored share row; any row with an invalid horse or player id fails the
     * whole load.
     */
    @Override
    public Collection<HorseShareEntry> loadHorseShares() {
        ArrayList<HorseShareEntry> entries = new ArrayList<HorseShareEntry>();
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }
        String sql = "SELECT * FROM noblesteeds_horse_shares";
        try (Connection connection = this.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // Both ids are parsed strictly; the player name is passed through as stored.
                entries.add(new HorseShareEntry(UUID.fromString(resultSet.getString("horse_uuid")), UUID.fromString(resultSet.getString("player_uuid")), resultSet.getString("player_name")));
            }
        }
        catch (SQLException | IllegalArgumentException exception) {
            // Errors are wrapped the same way as in the other loaders.
            throw new IllegalStateException("Could not load horse shares from SQLite: ", exception);
        }
        return entries;
    }

    /**
     * Replaces every share row with the given collection in one transaction; the composite primary
     * key rejects a duplicate horse and player pair, which rolls back the whole save.
     */
    @Override
    public void saveHorseShares(Collection<HorseShareEntry> shares) {
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }
        String deleteSql = "DELETE FROM noblesteeds_horse_shares";
        String insertSql = "INSERT INTO noblesteeds_horse_shares (horse_uuid, player_uuid, player_name) VALUES (?, ?, ?)";
        try (Connection connection = this.openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql);
                 PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                // The old rows are removed first, so a share left out of the collection is deleted
                // when the transaction commits.
                deleteStatement.executeUpdate();
                for (HorseShareEntry share : shares) {
                    insertStatement.setString(1, share.getHorseUuid().toString());
                    insertStatement.setString(2, share.getPlayerUuid().toString());
                    insertStatement.setString(3, share.getPlayerName());
                    insertStatement.addBatch();
                }
                insertStatement.executeBatch();
                connection.commit();
            }
            catch (SQLException | RuntimeException exception) {
                connection.rollback();
                throw exception;
            }
            finally {
                connection.setAutoCommit(true);
            }
        }
        catch (SQLException exception) {
            throw new IllegalStateException("Could not save horse shares to SQLite: ", exception);
        }
    }

    /**
     * Returns the set of mount ids that have auto-stabling enabled; the set keeps the order rows
     * are read in.
     */
    @Override
    public Set<UUID> loadAutoStableMounts() {
        LinkedHashSet<UUID> enabledMounts = new LinkedHashSet<UUID>();
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }
        String sql = "SELECT horse_uuid FROM noblesteeds_auto_stable";
        try (Connection connection = this.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // Horse ids are unique in this table, so the set never drops a row; a malformed id
                // still fails the whole load.
                enabledMounts.add(UUID.fromString(resultSet.getString("horse_uuid")));
            }
        }
        catch (SQLException | IllegalArgumentException exception) {
            throw new IllegalStateException("Could not load auto-stable data from SQLite: ", exception);
        }
        return enabledMounts;
    }

    /**
     * Replaces the auto-stable set in one transaction; a null collection simply clears the table.
     */
    @Override
    public void saveAutoStableMounts(Collection<UUID> mountUuids) {
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }
        String deleteSql = "DELETE FROM noblesteeds_auto_stable";
        String insertSql = "INSERT INTO noblesteeds_auto_stable (horse_uuid) VALUES (?)";
        try (Connection connection = this.openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql);
                 PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                deleteStatement.executeUpdate();
                // A null collection skips the loop, so the commit below leaves the table empty.
                if (mountUuids != null) {
                    for (UUID mountUuid : mountUuids) {
                        // Null ids are skipped instead of failing the batch; duplicate ids collide
                        // on the primary key and roll back the save.
                        if (mountUuid == null) {
                            continue;
                        }
                        insertStatement.setString(1, mountUuid.toString());
                        insertStatement.addBatch();
                    }
                }
                // Runs even when nothing was added, so the delete still commits.
                insertStatement.executeBatch();
                connection.commit();
            }
            catch (SQLException | RuntimeException exception) {
                connection.rollback();
                throw exception;
            }
            finally {
                connection.setAutoCommit(true);
            }
        }
        catch (SQLException exception) {
            throw new IllegalStateException("Could not save auto-stable data to SQLite: ", exception);
        }
    }

    /**
     * Loads pending item payouts keyed by payout id; rows whose item price cannot be parsed are
     * left out instead of failing the load.
     */
    @Override
    public Map<UUID, MarketItemPayout> loadMarketItemPayouts() {
        LinkedHashMap<UUID, MarketItemPayout> payouts = new LinkedHashMap<UUID, MarketItemPayout>();
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }
        String sql = "SELECT * FROM noblesteeds_market_item_payouts";
        try (Connection connection = this.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID payoutUuid = UUID.fromString(resultSet.getString("payout_uuid"));
                String itemMaterialValue = resultSet.getString("item_material");
                // New rows hold the full price text in item_material with item_amount 0, so this
                // first parse is the one expected to match; the retry appends ":" and the amount
                // column.
                ItemCurrencyPrice itemCurrencyPrice = ItemCurrencyPrice.parse(itemMaterialValue);
                if (itemCurrencyPrice == null) {
                    itemCurrencyPrice = ItemCurrencyPrice.parse(itemMaterialValue + ":" + resultSet.getInt("item_amount"));
                }
                // Unlike market listings, a payout with no usable price is skipped, and it is then
                // deleted by the next save because that save rewrites the whole table.
                if (itemCurrencyPrice == null) {
                    continue;
                }
                // Seller and buyer ids are parsed here, so a malformed one throws
                // IllegalArgumentException and fails the whole load.
                payouts.put(payoutUuid, new MarketItemPayout(payoutUuid, UUID.fromString(resultSet.getString("seller_uuid")), resultSet.getString("seller_name"), UUID.fromString(resultSet.getString("buyer_uuid")), resultSet.getString("buyer_name"), resultSet.getString("horse_name"), itemCurrencyPrice, resultSet.getLong("created_at")));
            }
        }
        catch (SQLException | IllegalArgumentException exception) {
            throw new IllegalStateException("Could not load market item payouts from SQLite: ", exception);
        }
        return payouts;
    }

    /**
     * Replaces every payout row with the given collection in one transaction.
     */
    @Override
    public void saveMarketItemPayouts(Collection<MarketItemPayout> payouts) {
        if (!this.available) {
            throw new IllegalStateException("Storage provider is unavailable");
        }
        String deleteSql = "DELETE FROM noblesteeds_market_item_payouts";
        String insertSql = "INSERT INTO noblesteeds_market_item_payouts (payout_uuid, seller_uuid, seller_name, buyer_uuid, buyer_name, horse_name, item_material, item_amount, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = this.openConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement deleteStatement = connection.prepareStatement(deleteSql);
                 PreparedStatement insertStatement = connection.prepareStatement(insertSql)) {
                deleteStatement.executeUpdate();
                // A null collection leaves the table empty after the delete commits.
                if (payouts != null) {
                    for (MarketItemPayout payout : payouts) {
                        // Payouts that are null or carry no item price are dropped, matching the
                        // loader, which cannot rebuild a payout without a price.
                        if (payout == null || payout.getItemCurrencyPrice() == null) {
                            continue;
                        }
                        insertStatement.setString(1, payout.getPayoutId().toString());
                        insertStatement.setString(2, payout.getSellerUuid().toString());
                        insertStatement.setString(3, payout.getSellerName());
                        insertStatement.setString(4, payout.getBuyerUuid().toString());
                        insertStatement.setString(5, payout.getBuyerName());
                        insertStatement.setString(6, payout.getHorseName());
                        // The whole price, in ItemCurrencyPrice's own storage form, goes into the
                        // material column.
                        insertStatement.setString(7, payout.getItemCurrencyPrice().toStorageValue());
                        // The amount column is always written as zero for payouts.
                        insertStatement.setInt(8, 0);
                        insertStatement.setLong(9, payout.getCreatedAt());
                        insertStatement.addBatch();
                    }
                }
                insertStatement.executeBatch();
                connection.commit();
            }
            catch (SQLException | RuntimeException exception) {
                connection.rollback();
                throw exception;
            }
            finally {
                connection.setAutoCommit(true);
            }
        }
        catch (SQLException exception) {
            throw new IllegalStateException("Could not save market item payouts to SQLite: ", exception);
        }
    }

    /**
     * Adds a column only when the table lacks it, so running initialize again never tries to add a
     * column twice.
     */
    private void ensureColumn(Connection connection, String tableName, String columnName, String alterSql) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("PRAGMA table_info(" + tableName + ")")) {
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    // The match ignores letter case, as SQLite column names do; finding the column
                    // returns before any ALTER runs.
                    if (!columnName.equalsIgnoreCase(resultSet.getString("name"))) continue;
                    return;
                }
            }
        }
        // Reached only when no column row matched; errors from the ALTER propagate to initialize,
        // which then leaves the provider unavailable.
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(alterSql);
        }
    }

    /**
     * Opens a fresh connection on every call; each caller closes it through try-with-resources,
     * and the same method is handed to the SQL helper classes as their connection source.
     */
    private Connection openConnection() throws SQLException {
        // The file path is read from the settings on each call and made absolute for the
        // jdbc:sqlite URL.
        return DriverManager.getConnection("jdbc:sqlite:" + this.plugin.getStorageSettings().getSqliteFile().getAbsolutePath());
    }

    /**
     * Turns stored rarity text back into the enum, falling back to COMMON instead of throwing.
     */
    private HorseRarity parseRarity(String value) {
        if (value == null) {
            return HorseRarity.COMMON;
        }
        try {
            // Surrounding spaces and lower case are removed first, so a value such as " common "
            // still finds its constant.
            return HorseRarity.valueOf(value.trim().toUpperCase());
        }
        catch (IllegalArgumentException exception) {
            // Unknown text yields COMMON, so a renamed or removed rarity does not stop horses or
            // listings from loading.
            return HorseRarity.COMMON;
        }
    }

    /**
     * Delegates to SqlDataDocuments over this provider's connection source, with the same false
     * flag initialize passed when it created the helper's tables.
     */
    @Override
    public YamlConfiguration loadDataDocument(DataDocument document) {
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        // A new helper is built for each call; it holds nothing beyond the connection source and
        // flag given here.
        return new SqlDataDocuments(this::openConnection, false).load(document);
    }

    /**
     * Saving is likewise delegated after the availability check; how the YAML is stored is decided
     * by SqlDataDocuments.
     */
    @Override
    public void saveDataDocument(DataDocument document, YamlConfiguration data) {
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        // Passes the method reference so the helper opens and closes its own connections.
        new SqlDataDocuments(this::openConnection, false).save(document, data);
    }

    /**
     * Reads shop items through SqlShopItems bound to the noblesteeds_shop_items table.
     */
    @Override
    public java.util.Map<UUID, com.telvetor.noblesteeds.shop.ShopItem> loadShopItems() {
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        // The table name given here is the one both load and save use, so the two calls always act
        // on the same table.
        return new SqlShopItems(this::openConnection, "noblesteeds_shop_items").load();
    }

    /**
     * Writes shop items through a fresh SqlShopItems helper for the same table.
     */
    @Override
    public void saveShopItems(java.util.Collection<com.telvetor.noblesteeds.shop.ShopItem> items) {
        if (!this.available) throw new IllegalStateException("Storage provider is unavailable");
        // Any failure handling for this save happens inside SqlShopItems; this method adds only
        // the availability check.
        new SqlShopItems(this::openConnection, "noblesteeds_shop_items").save(items);
    }

}
