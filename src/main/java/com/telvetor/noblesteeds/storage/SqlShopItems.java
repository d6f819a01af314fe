/*
 * Reads and writes shop items in one SQL table whose name is checked and quoted when the object is
 * built. load reads every row and builds a ShopItem from its columns, passing price type, material
 * and amount through ShopItemCodec.itemPrice. save replaces the table contents in one transaction:
 * it deletes every row, batches one insert per item and commits, or rolls back on failure. load
 * and save each open their own connection from the shared SqlDataDocuments.Connections and close
 * it when done, while initializeSqlite creates the SQLite form of the table on a connection
 * supplied by the caller.
 */
package com.telvetor.noblesteeds.storage;

import com.telvetor.noblesteeds.shop.ShopItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class SqlShopItems {

    private final SqlDataDocuments.Connections connections;
    private final String table;

    SqlShopItems(SqlDataDocuments.Connections connections, String table) {
        this.connections = connections;
        // The name is joined into SQL text rather than bound as a parameter, so only letters,
        // digits and underscores are accepted, and an empty name fails the pattern and throws.
        if (!table.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid shop table");
        }
        // Backticks quote the identifier, which is MySQL's quoting style and is also accepted by
        // SQLite.
        this.table = "`" + table + "`";
    }

    /**
     * The caller owns the connection, which stays open afterwards, and IF NOT EXISTS lets this run
     * on every start. The table name here is fixed, so it lines up with the other methods only
     * when the constructor was given that same name.
     */
    static void initializeSqlite(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate(
                    "CREATE TABLE IF NOT EXISTS noblesteeds_shop_items ("
                            + "item_uuid TEXT PRIMARY KEY, display_name TEXT NOT NULL, mount_type TEXT NOT NULL, "
                            + "variant_name TEXT NOT NULL, speed_percent REAL NOT NULL, jump_percent REAL NOT NULL, "
                            + "health_percent REAL NOT NULL, breeding_quality REAL NOT NULL, price REAL NOT NULL, "
                            + "price_type TEXT NOT NULL, item_material TEXT NOT NULL, item_amount INTEGER NOT NULL, "
                            + "enabled INTEGER NOT NULL, created_at INTEGER NOT NULL)");
        }
    }

    /**
     * Rows keep the order the database returns them in, and a repeated item_uuid would overwrite
     * the earlier entry in the map.
     */
    Map<UUID, ShopItem> load() {
        Map<UUID, ShopItem> items = new LinkedHashMap<>();
        try (Connection connection = connections.open();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + table);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                // A malformed UUID throws IllegalArgumentException, which the catch below turns
                // into a failure of the whole load rather than a skipped row.
                UUID itemId = UUID.fromString(result.getString("item_uuid"));
                items.put(itemId, new ShopItem(itemId,
                        result.getString("display_name"),
                        result.getString("mount_type"),
                        result.getString("variant_name"),
                        result.getDouble("speed_percent"),
                        result.getDouble("jump_percent"),
                        result.getDouble("health_percent"),
                        result.getDouble("breeding_quality"),
                        result.getDouble("price"),
                        ShopItemCodec.itemPrice(
                                result.getString("price_type"),
                                result.getString("item_material"),
                                result.getInt("item_amount")),
                        result.getBoolean("enabled"),
                        result.getLong("created_at")));
            }
            // An empty table yields an empty map.
            return items;
        } catch (SQLException | IllegalArgumentException exception) {
            throw new IllegalStateException("Could not load shop items from database", exception);
        }
    }

    /**
     * This replaces rather than merges: rows for items missing from the collection are deleted,
     * and an empty collection leaves the table empty after commit.
     */
    void save(Collection<ShopItem> items) {
        String insertSql = "INSERT INTO " + table + " (item_uuid,display_name,mount_type,variant_name,"
                + "speed_percent,jump_percent,health_percent,breeding_quality,price,price_type,item_material,item_amount,enabled,created_at) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection connection = connections.open()) {
            // With autocommit off, the delete and all inserts become visible together, and a
            // failure partway keeps the previous rows.
            connection.setAutoCommit(false);
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table);
                 PreparedStatement insert = connection.prepareStatement(insertSql)) {
                delete.executeUpdate();
                for (ShopItem item : items) {
                    insert.setString(1, item.getItemId().toString());
                    insert.setString(2, item.getDisplayName());
                    insert.setString(3, item.getMountType());
                    insert.setString(4, item.getVariantName());
                    insert.setDouble(5, item.getSpeedPercent());
                    insert.setDouble(6, item.getJumpPercent());
                    insert.setDouble(7, item.getHealthPercent());
                    insert.setDouble(8, item.getBreedingQuality());
                    insert.setDouble(9, item.getPrice());
                    // Price type, material and amount are stored in the form that load hands back
                    // to ShopItemCodec.itemPrice.
                    insert.setString(10, item.getPriceTypeStorageValue());
                    insert.setString(11, item.getItemMaterialStorageValue());
                    insert.setInt(12, item.getItemAmountStorageValue());
                    insert.setBoolean(13, item.isEnabled());
                    insert.setLong(14, item.getCreatedAt());
                    insert.addBatch();
                }
                // All inserts go in one batch, so a repeated item UUID breaks the primary key
                // where the table has one, as in the SQLite schema, and the whole save is rolled
                // back.
                insert.executeBatch();
                connection.commit();
            } catch (SQLException | RuntimeException exception) {
                connection.rollback();
                throw exception;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not persist shop items to database", exception);
        }
    }
}
