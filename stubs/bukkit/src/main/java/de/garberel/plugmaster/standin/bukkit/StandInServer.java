/*
 * Stand-in Bukkit server (no Bukkit server can be had here): loads the plug-in jars of a server
 * folder's plugins/ through SimplePluginManager, runs console command lines and completions, lets
 * players join and stops. The console main reads commands from standard input.
 */
package de.garberel.plugmaster.standin.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {

    public static final String NAME = "Bukkit";
    public static final String BUKKIT_VERSION = "1.21.4-R0.1-SNAPSHOT";

    private final File pluginsFolder;
    private final Consumer<String> out;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final SimplePluginManager pluginManager;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final List<StandInSender.StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final StandInSender console = new StandInSender("CONSOLE", true, Collections.emptySet());
    private final Recorder log = new Recorder();
    private final Handler logHandler = new Handler() {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            String name = record.getLoggerName();
            String prefix = name == null || name.isEmpty() || name.equals("Minecraft") ? "" : "[" + name + "] ";
            String text = "[" + record.getLevel() + "] " + prefix + formatter.formatMessage(record);
            if (record.getThrown() != null) {
                text += ": " + record.getThrown();
            }
            log.record(text);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private StandInServer(File serverFolder, Consumer<String> out) {
        this.pluginsFolder = new File(serverFolder, "plugins");
        this.out = out;
        this.pluginManager = new SimplePluginManager(this, pluginsFolder, commandMap);
        console.recorder().echo(out);
        log.echo(out);
    }

    /** Boots a server on {@code serverFolder}: loads and enables every jar in its plugins/. */
    public static StandInServer boot(File serverFolder) throws Exception {
        return boot(serverFolder, null);
    }

    private static StandInServer boot(File serverFolder, Consumer<String> out) throws IOException {
        Path plugins = serverFolder.toPath().resolve("plugins");
        Files.createDirectories(plugins);
        // A real server writes no bStats file; this stub creates one with enabled false, so bStats
        // in the loaded plug-ins sends no data.
        Path metrics = plugins.resolve("bStats").resolve("config.yml");
        if (!Files.exists(metrics)) {
            Files.createDirectories(metrics.getParent());
            Files.writeString(metrics, "enabled: false\n");
        }
        StandInServer server = new StandInServer(serverFolder, out);
        Logger.getLogger("").addHandler(server.logHandler);
        Bukkit.setServer(server);
        server.logger.info("Starting " + NAME + " " + BUKKIT_VERSION + " in " + serverFolder);
        List<Plugin> loaded = server.pluginManager.loadPlugins();
        for (Plugin plugin : loaded) {
            try {
                plugin.onLoad();
            } catch (RuntimeException | LinkageError e) {
                server.logger.log(Level.SEVERE, "Error in onLoad of " + plugin.getName(), e);
            }
        }
        // A real server enables plug-ins in two rounds, STARTUP ones before the worlds load and
        // POSTWORLD ones after; this stub enables every loaded plug-in here, in load order.
        for (Plugin plugin : loaded) {
            try {
                server.pluginManager.enablePlugin(plugin);
            } catch (RuntimeException | LinkageError e) {
                server.logger.log(Level.SEVERE, "Error enabling " + plugin.getName(), e);
            }
        }
        server.logger.info("Done");
        return server;
    }

    /** Runs one console command line (no leading slash) as the console. */
    public void dispatch(String commandLine) {
        dispatch(console, commandLine);
    }

    /** Runs one command line (no leading slash) as the joined player of that name. */
    public void dispatchAs(String playerName, String commandLine) {
        for (StandInSender.StandInPlayer player : players) {
            if (player.getName().equals(playerName)) {
                dispatch(player, commandLine);
                return;
            }
        }
        throw new IllegalArgumentException(playerName + " is not online");
    }

    private void dispatch(StandInSender sender, String commandLine) {
        try {
            if (!commandMap.dispatch(sender, commandLine)) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
            }
        } catch (RuntimeException | LinkageError e) {
            logger.log(Level.SEVERE, sender.getName() + " issued '" + commandLine + "', which failed", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** Completions for a console line; the last word may be empty or partial. */
    public List<String> complete(String commandLine) {
        return commandMap.tabComplete(console, commandLine);
    }

    public Recorder console() {
        return console.recorder();
    }

    /** Log output of the server and its plug-ins, one "[LEVEL] [plugin] message" line per record. */
    public Recorder log() {
        return log;
    }

    /** A player joins; without permissions it is an operator. Returns its received messages. */
    public Recorder join(String name, String... permissions) {
        // Bukkit gives an operator only the permissions whose default covers operators; this
        // stub's operator holds every permission.
        StandInSender.StandInPlayer player = new StandInSender.StandInPlayer(name, permissions.length == 0,
                new HashSet<>(Arrays.asList(permissions)));
        if (out != null) {
            player.recorder().echo(line -> out.accept("[" + name + "] " + line));
        }
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player.recorder();
    }

    /** Disables the plug-ins in reverse load order and releases everything. */
    public void stop() {
        logger.info("Stopping the server");
        pluginManager.disablePlugins();
        scheduler.shutdown();
        HandlerList.unregisterAll();
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin.getClass().getClassLoader() instanceof URLClassLoader loader) {
                try {
                    loader.close();
                } catch (IOException e) {
                    logger.warning("Could not close the class loader of " + plugin.getName() + ": " + e);
                }
            }
        }
        players.clear();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        Logger.getLogger("").removeHandler(logHandler);
    }

    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getVersion() {
        // Gives 1.21.4-R0.1-SNAPSHOT (MC: 1.21.4); a real server puts its own build string before
        // the bracket, not the API version.
        return BUKKIT_VERSION + " (MC: " + BUKKIT_VERSION.substring(0, BUKKIT_VERSION.indexOf('-')) + ")";
    }

    @Override
    public String getBukkitVersion() {
        return BUKKIT_VERSION;
    }

    @Override
    public boolean getOnlineMode() {
        // A real server reads online-mode from server.properties; this stub always answers true.
        return true;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    @Override
    public File getUpdateFolderFile() {
        return new File(pluginsFolder, getUpdateFolder());
    }

    @Override
    public String getUpdateFolder() {
        // Fixed here; a real server reads the update folder from bukkit.yml, where update is only
        // the default.
        return "update";
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /**
     * {@code args[0]} is the server folder. Prints every message as plain text and reads command
     * lines: {@code join <name>}, {@code stop}, anything else runs as a console command.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar bukkit-standin-1.0.0-server.jar <server-folder>");
            System.exit(2);
        }
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                root.removeHandler(handler);
            }
        }
        StandInServer server = boot(new File(args[0]), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            if (line.equals("stop")) {
                break;
            }
            if (line.startsWith("join ") && !line.substring(5).isBlank()) {
                server.join(line.substring(5).trim());
            } else if (!line.isEmpty()) {
                server.dispatch(line);
            }
        }
        server.stop();
        System.exit(0);
    }
}
