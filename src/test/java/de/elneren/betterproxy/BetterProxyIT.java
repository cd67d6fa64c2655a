package de.elneren.betterproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elneren.stub.StandInProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged plug-in in the stand-in proxy; the SQL cases use the MariaDB that .ci/run starts.
 */
class BetterProxyIT {

    /**
     * Default chat prefix, colour codes included; expected message lines are built by putting it
     * in front.
     */
    private static final String PREFIX = "§7[§6BetterProxy§7] ";
    /**
     * YAML that switches the plug-in to SQL storage, pointing at the same local database and
     * account that connect() opens.
     */
    private static final String SQL_CONFIG = "Database: sql\nSQL:\n  Address: localhost\n  Port: 3306\n  User: betterproxy\n  Password: betterproxy\n  Database: betterproxy\n";

    /**
     * JUnit gives each test a new empty folder, used as the proxy's plugins folder.
     */
    @TempDir
    Path plugins;

    private StandInProxy start(final String config) throws IOException {
        // The jar path comes from the plugin.jar system property; REPLACE_EXISTING lets a test
        // start a second proxy in the same folder.
        Files.copy(Paths.get(System.getProperty("plugin.jar")), this.plugins.resolve("BetterProxy.jar"), StandardCopyOption.REPLACE_EXISTING);
        // With null the data folder is left as it is, so a first start writes the default files
        // and later starts keep what is already there.
        if (config != null) {
            Files.createDirectories(this.plugins.resolve("BetterProxy"));
            Files.write(this.plugins.resolve("BetterProxy/config.yml"), config.getBytes(StandardCharsets.UTF_8));
        }
        return StandInProxy.start(this.plugins.toFile());
    }

    private StandInProxy startSql() throws IOException, SQLException {
        try (final Connection connection = connect()) {
            // Clears rows from earlier runs; the plug-in must create the table again on enable, as
            // the empty-table check right after startSql shows.
            connection.createStatement().executeUpdate("DROP TABLE IF EXISTS BetterProxy_Players");
        }
        return start(SQL_CONFIG);
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/betterproxy", "betterproxy", "betterproxy");
    }

    /**
     * Reads every UUID in the table and sorts them, so comparisons do not depend on row order.
     */
    private List<String> rows() throws SQLException {
        final List<String> rows = new ArrayList<>();
        try (final Connection connection = connect()) {
            final ResultSet rs = connection.createStatement().executeQuery("SELECT UUID FROM BetterProxy_Players");
            while (rs.next()) rows.add(rs.getString(1));
        }
        Collections.sort(rows);
        return rows;
    }

    private Configuration yml(final String name) throws IOException {
        return ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.plugins.resolve("BetterProxy/" + name).toFile());
    }

    private static String uuid(final String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Sorts the given array in place and wraps it, matching the order rows() returns.
     */
    private static List<String> sorted(final String... values) {
        Arrays.sort(values);
        return Arrays.asList(values);
    }

    @Test
    void enableWritesDefaultsKeepsEditsAndRejectsUnknownDatabase() throws IOException {
        // Starting and stopping with no config makes the plug-in write its defaults, which the
        // assertions below read back.
        start(null).end();
        final Configuration config = yml("config.yml");
        assertEquals(PREFIX, config.getString("Prefix"));
        assertEquals("file", config.getString("Database"));
        assertEquals("127.0.0.1", config.getString("SQL.Address"));
        assertEquals(3306, config.getInt("SQL.Port"));
        assertEquals("User", config.getString("SQL.User"));
        assertEquals("Password", config.getString("SQL.Password"));
        assertEquals("Database", config.getString("SQL.Database"));
        assertEquals(0, yml("data.yml").getInt("PeakPlayers"));

        // The prefix is edited on disk before a restart; both the stats reply and the file read
        // back again must still show the edit.
        config.set("Prefix", "[Edited] ");
        ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, this.plugins.resolve("BetterProxy/config.yml").toFile());
        final StandInProxy proxy = start(null);
        proxy.run("betterproxy stats");
        // Stats prints the online time, registered and peak lines in that order, so index 2 is the
        // peak line.
        assertEquals("[Edited] Peak players: 0", proxy.messages.get(2));
        assertEquals("[Edited] ", yml("config.yml").getString("Prefix"));

        // The real stream is kept so finally can restore it even if start throws; the rejection of
        // the unknown database type is looked for in what reached standard error in the meantime.
        final PrintStream err = System.err;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            start("Database: nosql\n");
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Database 'nosql' invalid! Please use file or sql"));
    }

    @Test
    void loginInFileModeRecordsEachUuidOnceAndRaisesPeak() throws IOException {
        final StandInProxy proxy = start(null);
        proxy.login("PlayerOne");
        proxy.login("PlayerTwo");
        // Entries in the file follow login order.
        assertEquals(Arrays.asList(uuid("PlayerOne"), uuid("PlayerTwo")), yml("data.yml").getStringList("UUIDs"));
        assertEquals(2, yml("data.yml").getInt("PeakPlayers"));
        // Both leave and PlayerOne returns: the list must not gain a duplicate, and peak stays 2
        // because only one player is online now.
        proxy.quit("PlayerOne");
        proxy.quit("PlayerTwo");
        proxy.login("PlayerOne");
        assertEquals(2, yml("data.yml").getStringList("UUIDs").size());
        assertEquals(2, yml("data.yml").getInt("PeakPlayers"));
    }

    @Test
    void loginInSqlModeAddsOneRowAndKeepsPeakInFile() throws IOException, SQLException {
        final StandInProxy proxy = startSql();
        // The table exists right after enabling but holds no rows.
        assertEquals(Collections.emptyList(), rows());
        proxy.login("PlayerOne");
        proxy.quit("PlayerOne");
        proxy.login("PlayerOne");
        assertEquals(Collections.singletonList(uuid("PlayerOne")), rows());
        // In SQL mode the peak is still kept in data.yml, while the UUID list there stays empty.
        assertEquals(1, yml("data.yml").getInt("PeakPlayers"));
        assertEquals(Collections.emptyList(), yml("data.yml").getStringList("UUIDs"));
    }

    @Test
    void statsShowsUptimeRegisteredAndPeakPlayers() throws IOException, SQLException {
        final StandInProxy proxy = start(null);
        proxy.login("PlayerOne");
        proxy.login("PlayerTwo");
        proxy.quit("PlayerTwo");
        proxy.run("betterproxy stats");
        // Uptime has four two-digit fields; \Q and \E quote the prefix so its brackets are not
        // read as a regex.
        assertTrue(proxy.messages.get(0).matches("\\Q" + PREFIX + "\\EProxy online time: \\d{2}:\\d{2}:\\d{2}:\\d{2}"));
        assertEquals(Arrays.asList(PREFIX + "Registered players: 2", PREFIX + "Peak players: 2"), proxy.messages.subList(1, 3));

        // This second proxy uses the same folder. data.yml keeps peak 2 from the file-mode run,
        // while the table, dropped just before, holds only PlayerThree, hence registered 1.
        final StandInProxy sqlProxy = startSql();
        sqlProxy.login("PlayerThree");
        sqlProxy.run("betterproxy stats");
        assertEquals(Arrays.asList(PREFIX + "Registered players: 1", PREFIX + "Peak players: 2"), sqlProxy.messages.subList(1, 3));
    }

    @Test
    void dumpCopiesFileUuidsIntoTableOnlyInSqlMode() throws IOException, SQLException {
        final StandInProxy proxy = start(null);
        proxy.login("PlayerOne");
        proxy.login("PlayerTwo");
        proxy.run("betterproxy dump");
        // In file mode dump only answers with an error, which is the one message recorded.
        assertEquals(Collections.singletonList(PREFIX + "Database invalid! Please use sql to dump!"), proxy.messages);

        // data.yml still lists PlayerOne and PlayerTwo from the file-mode run; the SQL login puts
        // PlayerOne in the table and dump brings PlayerTwo in.
        final StandInProxy sqlProxy = startSql();
        sqlProxy.login("PlayerOne");
        sqlProxy.run("betterproxy dump");
        // A second dump must not duplicate rows, so the table ends with exactly the two UUIDs.
        sqlProxy.run("betterproxy dump");
        assertEquals(sorted(uuid("PlayerOne"), uuid("PlayerTwo")), rows());
        assertEquals(PREFIX + "Dumped file to database!", sqlProxy.messages.get(3));
    }

    @Test
    void helpAndPermission() throws IOException {
        final StandInProxy proxy = start(null);
        proxy.login("PlayerOne");
        proxy.runAs("PlayerOne", "betterproxy stats");
        // A bare command and an unknown subcommand each print the two-line help, which gives
        // messages 1-2 and 3-4.
        proxy.run("betterproxy");
        proxy.run("betterproxy unknown");
        final List<String> help = Arrays.asList(PREFIX + "§c/betterproxy stats", PREFIX + "§c/betterproxy dump");
        assertEquals("PlayerOne: §cYou do not have any permission to do that!", proxy.messages.get(0));
        assertEquals(help, proxy.messages.subList(1, 3));
        assertEquals(help, proxy.messages.subList(3, 5));
    }

    @Test
    void tabCompletesOnlyTheFirstArgument() throws IOException {
        final StandInProxy proxy = start(null);
        // The trailing space gives an empty first argument that completes to both subcommands;
        // after the first argument nothing is offered.
        assertEquals(Arrays.asList("stats", "dump"), proxy.tab("betterproxy "));
        assertEquals(Collections.emptyList(), proxy.tab("betterproxy stats "));
    }
}
