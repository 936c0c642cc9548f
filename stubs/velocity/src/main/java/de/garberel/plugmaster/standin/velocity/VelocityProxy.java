/*
 * Stand-in Velocity proxy (own code, the Velocity proxy is not to be had here): loads every jar in
 * <server>/plugins/ that carries a velocity-plugin.json through a class loader of its own, builds
 * its main class through the @Inject constructor with the proxy, a logger and the data directory
 * plugins/<id>, and posts the proxy's events to the plug-ins' @Subscribe methods. Console lines and
 * players' lines run through the registered commands. main() makes it a console program.
 */
package de.garberel.plugmaster.standin.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A plain proxy: plug-ins, commands, players and the three events the plug-in listens to. */
public final class VelocityProxy implements ProxyServer {

    private final Path pluginsFolder;
    private final Logger logger = LoggerFactory.getLogger("proxy");
    private final Commands commands = new Commands();
    private final Map<String, LoadedPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Source.ProxyPlayer> players = new LinkedHashMap<>();
    private final Source console = new Source(null);
    private final PluginManager pluginManager = id -> Optional.ofNullable(plugin(id));
    private boolean stopped;

    private VelocityProxy(Path serverFolder) {
        this.pluginsFolder = serverFolder.resolve("plugins");
    }

    /** Loads the plug-ins in {@code serverFolder/plugins} and posts ProxyInitializeEvent. */
    public static VelocityProxy boot(File serverFolder) throws Exception {
        VelocityProxy proxy = new VelocityProxy(serverFolder.toPath());
        Files.createDirectories(proxy.pluginsFolder);
        Path bStats = proxy.pluginsFolder.resolve("bStats").resolve("config.yml");
        if (!Files.exists(bStats)) {
            Files.createDirectories(bStats.getParent());
            Files.writeString(bStats, "enabled: false\n");
        }
        proxy.loadPlugins();
        proxy.post(new ProxyInitializeEvent());
        return proxy;
    }

    private void loadPlugins() throws IOException {
        List<Path> jars = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(pluginsFolder, "*.jar")) {
            stream.forEach(jars::add);
        }
        jars.sort(null);
        for (Path jar : jars) {
            LoadedPlugin plugin = null;
            try {
                plugin = LoadedPlugin.describe(jar);
                if (plugin == null) {
                    continue;
                }
                if (plugin(plugin.id) != null) {
                    throw new IOException("a plugin with the id " + plugin.id + " is loaded already");
                }
                construct(plugin);
                synchronized (this) {
                    plugins.put(plugin.id, plugin);
                }
                logger.info("Loaded plugin {} {} from {}", plugin.id, plugin.getVersion().orElse("?"), jar.getFileName());
            } catch (Exception | LinkageError e) {
                logger.error("Could not load plugin from {}: {}", jar.getFileName(), e.toString());
                if (plugin != null) {
                    close(plugin);
                }
            }
        }
    }

    /** Builds the main class as an injector would: each constructor parameter by its type. */
    private void construct(LoadedPlugin plugin) throws Exception {
        plugin.loader = new URLClassLoader(new URL[] {plugin.jar.toUri().toURL()}, VelocityProxy.class.getClassLoader());
        Class<?> main = Class.forName(plugin.main, true, plugin.loader);
        Constructor<?> chosen = null;
        for (Constructor<?> constructor : main.getConstructors()) {
            if (constructor.isAnnotationPresent(Inject.class)) {
                chosen = constructor;
            }
        }
        if (chosen == null) {
            chosen = main.getConstructor();
        }
        Parameter[] parameters = chosen.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i].getType();
            if (type == ProxyServer.class) {
                values[i] = this;
            } else if (type == Logger.class) {
                values[i] = LoggerFactory.getLogger(plugin.id);
            } else if (type == Path.class && parameters[i].isAnnotationPresent(DataDirectory.class)) {
                values[i] = pluginsFolder.resolve(plugin.id);
            } else {
                throw new IllegalArgumentException("nothing to inject for " + parameters[i]);
            }
        }
        try {
            plugin.instance = chosen.newInstance(values);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(main.getName() + " failed to start: " + e.getCause(), e.getCause());
        }
    }

    /** Calls every {@code @Subscribe} method of the plug-ins that takes this event. */
    private void post(Object event) {
        List<LoadedPlugin> loaded;
        synchronized (this) {
            loaded = new ArrayList<>(plugins.values());
        }
        for (LoadedPlugin plugin : loaded) {
            for (Method method : plugin.instance.getClass().getMethods()) {
                if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    method.invoke(plugin.instance, event);
                } catch (InvocationTargetException e) {
                    logger.error("{} of {} failed on {}", method.getName(), plugin.id,
                            event.getClass().getSimpleName(), e.getCause());
                } catch (IllegalAccessException e) {
                    logger.error("{} of {} cannot be called: {}", method.getName(), plugin.id, e.toString());
                }
            }
        }
    }

    private synchronized LoadedPlugin plugin(String id) {
        return plugins.get(id);
    }

    @Override
    public synchronized Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandManager getCommandManager() {
        return commands;
    }

    /** Runs one command line as the console. */
    public void dispatch(String commandLine) {
        commands.execute(console, commandLine);
    }

    /** Suggestions for a console line; the last word may be empty or partial. */
    public List<String> complete(String commandLine) {
        return commands.suggest(console, commandLine);
    }

    /** Runs one command line as a player who has joined. */
    public void dispatchAs(String playerName, String commandLine) {
        commands.execute(player(playerName), commandLine);
    }

    /** Suggestions for a line a player who has joined is typing. */
    public List<String> completeAs(String playerName, String commandLine) {
        return commands.suggest(player(playerName), commandLine);
    }

    public Recorder console() {
        return console.recorder();
    }

    /** A player logs in and PostLoginEvent is posted; with no permissions given the player holds all. */
    public Recorder join(String name, String... permissions) {
        Source.ProxyPlayer player = new Source.ProxyPlayer(name,
                permissions.length == 0 ? null : new LinkedHashSet<>(Arrays.asList(permissions)));
        synchronized (this) {
            players.put(name, player);
        }
        post(new PostLoginEvent(player));
        return player.recorder();
    }

    private synchronized Source.ProxyPlayer player(String name) {
        Source.ProxyPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** Posts ProxyShutdownEvent, then drops the commands, players and plug-ins and closes their class loaders. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        post(new ProxyShutdownEvent());
        commands.clear();
        List<LoadedPlugin> loaded;
        synchronized (this) {
            players.clear();
            loaded = new ArrayList<>(plugins.values());
            plugins.clear();
        }
        loaded.forEach(this::close);
    }

    private void close(LoadedPlugin plugin) {
        try {
            if (plugin.loader != null) {
                plugin.loader.close();
            }
        } catch (IOException e) {
            logger.warn("Class loader of {} could not be closed: {}", plugin.id, e.toString());
        }
    }

    /**
     * {@code args[0]}: the server folder. Reads lines from standard input: {@code join <name>
     * [permission ...]}, {@code as <name> <command>}, {@code stop}, or a console command.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar velocity-standin-1.0.0-server.jar <server-folder>");
            System.exit(2);
        }
        System.setProperty("org.slf4j.simpleLogger.logFile",
                System.getProperty("org.slf4j.simpleLogger.logFile", "System.out"));
        VelocityProxy proxy = boot(new File(args[0]));
        proxy.console().echo("");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" +", 3);
            try {
                if (words[0].isEmpty()) {
                    continue;
                } else if (words[0].equals("stop")) {
                    break;
                } else if (words[0].equals("join") && words.length > 1) {
                    String[] permissions = words.length > 2 ? words[2].split(" +") : new String[0];
                    proxy.join(words[1], permissions).echo("[" + words[1] + "] ");
                } else if (words[0].equals("as") && words.length > 2) {
                    proxy.dispatchAs(words[1], withoutSlash(words[2]));
                } else {
                    proxy.dispatch(withoutSlash(line.trim()));
                }
            } catch (RuntimeException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
        proxy.stop();
        System.exit(0);
    }

    private static String withoutSlash(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }
}
