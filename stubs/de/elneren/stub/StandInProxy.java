/*
 * Stand-in for the BungeeCord proxy, the host program that no registry here serves. It loads the
 * plug-in jars of a folder through the real PluginManager of bungeecord-api, lets offline-mode
 * players join and leave, and runs console and player commands; no network, no servers.
 */
package de.elneren.stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class StandInProxy extends ProxyServer {

    private static final StandInProxy PROXY = new StandInProxy();
    /** Every message sent to the console or a player, as printed. */
    public final List<String> messages = new ArrayList<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);
    /**
     * Every method of this configuration answers false, whereas BungeeCord returns the values read
     * from its config file.
     */
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(), new Class<?>[]{ProxyConfig.class}, (proxy, method, args) -> false);
    private File pluginsFolder;
    private PluginManager pluginManager;

    /**
     * Loads and enables the plug-ins of the folder; the proxy instance can be set only once per
     * JVM, so a new start reuses it with no players and a new PluginManager.
     */
    public static StandInProxy start(final File pluginsFolder) {
        if (ProxyServer.getInstance() == null) ProxyServer.setInstance(PROXY);
        PROXY.players.clear();
        PROXY.messages.clear();
        PROXY.pluginsFolder = pluginsFolder;
        PROXY.pluginManager = new PluginManager(PROXY);
        PROXY.pluginManager.detectPlugins(pluginsFolder);
        PROXY.pluginManager.loadPlugins();
        PROXY.pluginManager.enablePlugins();
        return PROXY;
    }

    public static void main(final String[] args) throws Exception {
        final StandInProxy proxy = start(new File(args[0]));
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.equals("end")) {
            final String[] words = line.split(" ", 3);
            if (words[0].equals("login") && words.length == 2) proxy.login(words[1]);
            else if (words[0].equals("quit") && words.length == 2) proxy.quit(words[1]);
            else if (words[0].equals("as") && words.length == 3) proxy.runAs(words[1], words[2]);
            else if (words[0].equals("tab")) System.out.println(proxy.tab(line.length() > 4 ? line.substring(4) : ""));
            else proxy.run(line);
        }
        proxy.end();
        System.exit(0);
    }

    /** The player joins with the offline-mode UUID, is counted, then PostLoginEvent is fired. */
    public void login(final String name) {
        final UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        final ProxiedPlayer player = sender(ProxiedPlayer.class, name, uuid);
        this.players.put(name, player);
        // Only PostLoginEvent is fired; on a real join BungeeCord fires PreLoginEvent and
        // LoginEvent before it.
        this.pluginManager.callEvent(new PostLoginEvent(player, null, (result, error) -> { }));
    }

    public void quit(final String name) {
        // Only drops the player from the map; BungeeCord also fires PlayerDisconnectEvent when a
        // player leaves, which plug-ins never see here.
        this.players.remove(name);
    }

    public void run(final String line) {
        dispatch(this.console, line);
    }

    public void runAs(final String name, final String line) {
        final ProxiedPlayer player = this.players.get(name);
        if (player == null) print(name + " is not online");
        else dispatch(player, line);
    }

    public List<String> tab(final String line) {
        final List<String> completions = new ArrayList<>();
        this.pluginManager.dispatchCommand(this.console, line, completions);
        return completions;
    }

    /** Disables every plug-in, as the proxy does when it stops. */
    public void end() {
        for (final Plugin plugin : this.pluginManager.getPlugins()) plugin.onDisable();
    }

    private void dispatch(final CommandSender sender, final String line) {
        if (!this.pluginManager.dispatchCommand(sender, line)) print("Unknown command: " + line);
    }

    private void print(final String message) {
        this.messages.add(message);
        System.out.println(message);
    }

    /** A console (no UUID, every permission) or a player (no permission) answering what is called. */
    private <T> T sender(final Class<T> type, final String name, final UUID uuid) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getUniqueId":
                    return uuid;
                case "hasPermission":
                    return uuid == null;
                case "sendMessage":
                    print((uuid == null ? "" : name + ": ") + args[0]);
                    return null;
                default:
                    return null;
            }
        }));
    }

    public String getName() {
        return "StandInProxy";
    }

    public String getVersion() {
        return "stand-in";
    }

    public String getTranslation(final String name, final Object... args) {
        // Returns the key itself, whereas BungeeCord looks the key up in its message bundle and
        // formats the arguments into it.
        return name;
    }

    public Logger getLogger() {
        return this.logger;
    }

    public Collection<ProxiedPlayer> getPlayers() {
        return Collections.unmodifiableCollection(this.players.values());
    }

    public ProxiedPlayer getPlayer(final String name) {
        return this.players.get(name);
    }

    public ProxiedPlayer getPlayer(final UUID uuid) {
        // Always null in this stub, while BungeeCord returns the online player with that UUID.
        return null;
    }

    public Map<String, ServerInfo> getServers() {
        return null;
    }

    public ServerInfo getServerInfo(final String name) {
        return null;
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public ConfigurationAdapter getConfigurationAdapter() {
        return null;
    }

    public void setConfigurationAdapter(final ConfigurationAdapter adapter) {
    }

    public ReconnectHandler getReconnectHandler() {
        return null;
    }

    public void setReconnectHandler(final ReconnectHandler handler) {
    }

    public void stop() {
    }

    public void stop(final String reason) {
    }

    public void registerChannel(final String channel) {
    }

    public void unregisterChannel(final String channel) {
    }

    public Collection<String> getChannels() {
        return null;
    }

    public String getGameVersion() {
        return null;
    }

    public int getProtocolVersion() {
        return 0;
    }

    public ServerInfo constructServerInfo(final String name, final InetSocketAddress address, final String motd, final boolean restricted) {
        return null;
    }

    public ServerInfo constructServerInfo(final String name, final SocketAddress address, final String motd, final boolean restricted) {
        return null;
    }

    public CommandSender getConsole() {
        return this.console;
    }

    public File getPluginsFolder() {
        return this.pluginsFolder;
    }

    public TaskScheduler getScheduler() {
        // Null here, unlike BungeeCord, which supplies a task scheduler.
        return null;
    }

    public int getOnlineCount() {
        return this.players.size();
    }

    /**
     * Sends nothing; BungeeCord sends the message to every online player.
     */
    public void broadcast(final String message) {
    }

    public void broadcast(final BaseComponent... message) {
    }

    public void broadcast(final BaseComponent message) {
    }

    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    public ProxyConfig getConfig() {
        return this.config;
    }

    public Collection<ProxiedPlayer> matchPlayer(final String name) {
        return null;
    }

    public Title createTitle() {
        return null;
    }

    public Unsafe unsafe() {
        return null;
    }
}
