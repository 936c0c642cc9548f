/*
 * Stand-in for the BungeeCord proxy (not served by Maven Central): a plain ProxyServer for the
 * served bungeecord-api's PluginManager, which loads, enables and calls the plugins. It has the
 * members the PluginManager and the plug-in reach - logger, plugins folder, plugin manager,
 * console, online players, settings and the one message text the PluginManager asks for - and no
 * network side: every other member throws UnsupportedOperationException.
 */
package de.garberel.plugmaster.standin.bungee;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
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
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Unlike BungeeCord's own proxy, this one has no listeners, backend servers, scheduler or plugin
 * channels, so every call that needs them throws UnsupportedOperationException.
 */
final class StandinProxy extends ProxyServer {

    /** Message texts by key, in MessageFormat syntax. */
    private static final Map<String, String> TRANSLATIONS = Map.of(
            "no_permission", "\u00a7cYou do not have permission to execute this command!");

    private final File pluginsFolder;
    private final Logger logger;
    private final StandinConfig config;
    private final CommandSender console;
    private final Map<String, ProxiedPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final PluginManager pluginManager;

    StandinProxy(File serverFolder, Recorder consoleMessages) throws IOException {
        this.pluginsFolder = new File(serverFolder, "plugins");
        this.logger = consoleLogger();
        this.config = new StandinConfig(new File(serverFolder, "config.yml"));
        this.console = new ConsoleSender(consoleMessages);
        // The PluginManager asks for the logger while it is built, so it comes last.
        this.pluginManager = new PluginManager(this);
    }

    /** A logger of its own that writes one line per record to standard error. */
    private static Logger consoleLogger() {
        // Records go only to standard error through this detached logger, unlike BungeeCord, whose
        // proxy logger also writes its log files.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        Handler handler = new ConsoleHandler();
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String line = String.format("[%1$tT %2$s] %3$s%n",
                        record.getMillis(), record.getLevel().getName(), formatMessage(record));
                if (record.getThrown() == null) {
                    return line;
                }
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                return line + trace;
            }
        });
        logger.addHandler(handler);
        return logger;
    }

    void addPlayer(ProxiedPlayer player) {
        players.put(player.getName(), player);
    }

    void closeLogger() {
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
            handler.close();
        }
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        synchronized (players) {
            return Collections.unmodifiableList(new ArrayList<>(players.values()));
        }
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return config.getDisabledCommands();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Only the no_permission key has a text here, while BungeeCord reads its full set of
        // message texts; any other key gives the same "<translation '…' missing>" placeholder that
        // BungeeCord uses for unknown keys.
        String pattern = TRANSLATIONS.get(name);
        return pattern == null ? "<translation '" + name + "' missing>" : MessageFormat.format(pattern, args);
    }

    // Not reached by the PluginManager or the plug-in.
    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(String text) { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public Map<String, ServerInfo> getServers() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getServerInfo(String text) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter configurationAdapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler reconnectHandler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String text) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String text) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String text) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String text, InetSocketAddress inetSocketAddress, String text2, boolean flag) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String text, SocketAddress socketAddress, String text2, boolean flag) { throw new UnsupportedOperationException(); }
    @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
    @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String text) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... baseComponents) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent baseComponent) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String text) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public ProxyServer.Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
