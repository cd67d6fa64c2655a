/*
 * Bootstraps the proxy plugin: on enable it loads config.yml and data.yml from the plugin folder
 * and fills in missing keys. It then picks file or SQL storage from the Database key, opening the
 * stats connection for SQL. Next it publishes itself as a static singleton and registers the login
 * listener and the betterproxy command, which reach configs and storage through getInstance. The
 * two save methods write the in-memory configurations back to their files.
 */
package de.elneren.betterproxy;

import de.elneren.betterproxy.commands.BetterProxyCommand;
import de.elneren.betterproxy.data.BetterProxyData;
import de.elneren.betterproxy.enums.DatabaseType;
import de.elneren.betterproxy.listener.PostLoginListener;
import de.elneren.betterproxy.stats.SQLStats;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.YamlConfiguration;

public final class BetterProxy extends Plugin {

    /**
     * Set in init, so getInstance returns null until onEnable has run.
     */
    private static BetterProxy instance;
    private File configFile;
    private File dataConfigFile;
    private Configuration config;
    private Configuration dataConfig;
    private SQLStats sqlStats;
    private DatabaseType databaseType;
    private BetterProxyData betterProxyData;
    private String prefix;
    /**
     * Wall-clock time at enable, used by the stats command to compute uptime.
     */
    private long startedMillis;

    public void onEnable() {
        System.out.println("BetterProxy version " + getDescription().getVersion() + " loading...");
        init(ProxyServer.getInstance().getPluginManager());
        System.out.println("BetterProxy version " + getDescription().getVersion() + " loaded!");
    }

    public void onDisable() {
        System.out.println("BetterProxy version " + getDescription().getVersion() + " unloading...");
        System.out.println("BetterProxy version " + getDescription().getVersion() + " unloaded!");
    }

    private void init(final PluginManager pm) {
        // mkdir returns true only when it created the folder, so nothing is printed if it already
        // exists.
        if (this.getDataFolder().mkdir()) System.out.println("Created config Folder");
        loadConfig();
        loadDataConfig();
        // getString returns the stored value or a default; an unrecognised value is reported and
        // falls back to file, so databaseType is never null.
        final String database = this.config.getString("Database");
        if (database.equalsIgnoreCase("file")) {
            this.databaseType = DatabaseType.FILE;
        } else if (database.equalsIgnoreCase("sql")) {
            this.databaseType = DatabaseType.SQL;
            // Only created in sql mode, so sqlStats stays null with file storage; its constructor
            // also creates the players table if it is absent.
            this.sqlStats = new SQLStats(this.config.getString("SQL.Address"), this.config.getInt("SQL.Port"), this.config.getString("SQL.Database"), this.config.getString("SQL.User"), this.config.getString("SQL.Password"));
        } else {
            System.err.println("Database '" + database + "' invalid! Please use file or sql");
            this.databaseType = DatabaseType.FILE;
        }
        // Assigned before the data object, listener and command are set up, because they all read
        // state through getInstance.
        instance = this;
        this.betterProxyData = new BetterProxyData();
        this.prefix = this.config.getString("Prefix");
        // Taken after config loading and database setup, so uptime counts from the end of
        // initialisation.
        this.startedMillis = System.currentTimeMillis();
        pm.registerListener(this, new PostLoginListener());
        pm.registerCommand(this, new BetterProxyCommand("betterproxy"));
    }

    private void loadConfig() {
        this.configFile = new File(this.getDataFolder(), "config.yml");
        if (!this.configFile.exists()) try {
            if (this.configFile.createNewFile()) System.out.println("Created config File");
        } catch (final IOException e) {
            e.printStackTrace();
        }
        try {
            this.config = YamlConfiguration.getProvider(YamlConfiguration.class).load(this.configFile);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        // Defaults are applied only to keys that are absent, so values the user edited survive a
        // restart.
        checkDefault(this.config, "Prefix", "§7[§6BetterProxy§7] ");
        checkDefault(this.config, "Database", "file");
        checkDefault(this.config, "SQL.Address", "127.0.0.1");
        checkDefault(this.config, "SQL.Port", 3306);
        checkDefault(this.config, "SQL.User", "User");
        checkDefault(this.config, "SQL.Password", "Password");
        checkDefault(this.config, "SQL.Database", "Database");
        // Writing back after the defaults means a freshly created, empty config.yml ends up
        // listing every key.
        saveConfig();
    }

    /**
     * Tests the raw value for null rather than using a typed getter, so a key present with any
     * value, even a wrongly typed one, is left untouched.
     */
    private void checkDefault(final Configuration configuration, final String path, final Object defaultValue) {
        if (configuration.get(path) == null) configuration.set(path, defaultValue);
    }

    private void loadDataConfig() {
        this.dataConfigFile = new File(this.getDataFolder(), "data.yml");
        if (!this.dataConfigFile.exists()) try {
            if (this.dataConfigFile.createNewFile()) System.out.println("Created data File");
        } catch (final IOException e) {
            e.printStackTrace();
        }
        try {
            this.dataConfig = YamlConfiguration.getProvider(YamlConfiguration.class).load(this.dataConfigFile);
        } catch (final IOException e) {
            e.printStackTrace();
        }
        // Starting at 0 means the first login with at least one player online becomes the first
        // recorded peak.
        checkDefault(this.dataConfig, "PeakPlayers", 0);
        saveDataConfig();
    }

    public void saveConfig() {
        try {
            YamlConfiguration.getProvider(YamlConfiguration.class).save(this.config, this.configFile);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public void saveDataConfig() {
        try {
            YamlConfiguration.getProvider(YamlConfiguration.class).save(this.dataConfig, this.dataConfigFile);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public static BetterProxy getInstance() {
        return instance;
    }

    public Configuration getConfig() {
        return this.config;
    }

    public Configuration getDataConfig() {
        return this.dataConfig;
    }

    /**
     * Returns null unless the Database key was sql at enable time.
     */
    public SQLStats getSQLStats() {
        return this.sqlStats;
    }

    public DatabaseType getDatabaseType() {
        return this.databaseType;
    }

    public BetterProxyData getBetterProxyData() {
        return this.betterProxyData;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public long getStartedMillis() {
        return this.startedMillis;
    }
}
