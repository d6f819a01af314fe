/*
 * Stores each DataDocument as one row of serialized YAML in noblesteeds_plugin_data, keyed by the
 * enum name. initialize creates the table with dialect-specific column types. load and save each
 * open a fresh connection from the supplied Connections and close it when done.
 */
package com.telvetor.noblesteeds.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.configuration.file.YamlConfiguration;

/** SQL-backed storage for Noble Steeds document-shaped data. */
final class SqlDataDocuments {

    private static final String TABLE = "noblesteeds_plugin_data";
    private final Connections connections;
    /**
     * True selects MySQL table options and ON DUPLICATE KEY syntax. False selects the ON CONFLICT
     * form.
     */
    private final boolean mysql;

    SqlDataDocuments(Connections connections, boolean mysql) {
        this.connections = connections;
        this.mysql = mysql;
    }

    static void initialize(Connection connection, boolean mysql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            String type = mysql ? "LONGTEXT" : "TEXT";
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLE
                    + " (document_key VARCHAR(64) PRIMARY KEY, payload " + type + " NOT NULL)"
                    + (mysql ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" : ""));
        }
    }

    YamlConfiguration load(DataDocument document) {
        try (Connection connection = connections.open();
             PreparedStatement query = connection.prepareStatement(
                     "SELECT payload FROM " + TABLE + " WHERE document_key = ?")) {
            query.setString(1, document.name());
            try (ResultSet rows = query.executeQuery()) {
                YamlConfiguration data = new YamlConfiguration();
                // A missing row yields an empty configuration rather than an error.
                if (rows.next()) data.loadFromString(rows.getString(1));
                return data;
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load " + document.name() + " from database",
                    exception);
        }
    }

    void save(DataDocument document, YamlConfiguration data) {
        // The payload is bound twice, once for the insert and once for the update branch, so both
        // dialects take three parameters.
        String upsert = "INSERT INTO " + TABLE
                + " (document_key, payload) VALUES (?, ?) "
                + (mysql ? "ON DUPLICATE KEY UPDATE payload = ?"
                : "ON CONFLICT(document_key) DO UPDATE SET payload = ?");
        try (Connection connection = connections.open();
             PreparedStatement statement = connection.prepareStatement(upsert)) {
            String payload = data.saveToString();
            statement.setString(1, document.name());
            statement.setString(2, payload);
            statement.setString(3, payload);
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Could not persist " + document.name()
                    + " to database", exception);
        }
    }

    @FunctionalInterface
    interface Connections {
        Connection open() throws SQLException;
    }
}
