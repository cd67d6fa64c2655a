/*
 * Stores player UUIDs in a single-column SQL table through the inherited update and query methods.
 * The constructor ensures the table exists, createData inserts one row and getUUIDs reads every
 * row into a list.
 */
package de.elneren.betterproxy.stats;

import de.elneren.betterproxy.mysql.MySQL;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SQLStats extends MySQL {

    public SQLStats(final String ip, final int port, final String database, final String user, final String password) {
        super(ip, port, database, user, password);
        update("CREATE TABLE IF NOT EXISTS BetterProxy_Players(UUID varchar(64));");
    }

    public void createData(final String uuid) {
        // Escape the value so it cannot break out of the string literal
        final String escaped = uuid.replace("\\", "\\\\").replace("'", "''");
        update("INSERT INTO BetterProxy_Players(UUID) VALUES('" + escaped + "');");
    }

    /**
     * On a SQL error the trace is printed and the rows read so far are returned.
     */
    public List<String> getUUIDs() {
        final List<String> uuids = new ArrayList<>();
        try {
            final ResultSet rs = query("SELECT * FROM BetterProxy_Players");
            while (rs.next()) uuids.add(rs.getString("UUID"));
        } catch (final SQLException e) {
            e.printStackTrace();
        }
        return uuids;
    }
}
