/*
 * Opens one JDBC connection to a MySQL-protocol database from host, port, database name and
 * account, and runs SQL text through it. update executes a statement and closes it, while query
 * hands back the live result set. SQL errors are printed to standard error and are not thrown.
 */
package de.elneren.betterproxy.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base JDBC connection to a MySQL or MariaDB database, opened once on construction.
 */
public class MySQL {

    private Connection connection;

    public MySQL(final String ip, final int port, final String database, final String user, final String password) {
        try {
            this.connection = DriverManager.getConnection("jdbc:mysql://" + ip + ":" + port + "/" + database, user, password);
        } catch (final SQLException e) {
            e.printStackTrace();
        }
    }

    public void update(final String sql) {
        // try-with-resources closes the statement after every update, whether it succeeds or
        // fails.
        try (final Statement statement = this.connection.createStatement()) {
            statement.executeUpdate(sql);
        } catch (final SQLException e) {
            e.printStackTrace();
        }
    }

    public ResultSet query(final String sql) {
        try {
            return this.connection.createStatement().executeQuery(sql);
        } catch (final SQLException e) {
            e.printStackTrace();
            // Callers get null whenever the query fails, so they must check before reading rows.
            return null;
        }
    }
}
