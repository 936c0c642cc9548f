/*
 * Stand-in for the BungeeCord proxy (not served by Maven Central): runs a proxy on a server folder
 * the way the proxy starts and stops, with the served PluginManager doing the plugin work. It
 * loads and enables every plugin in plugins/, runs console command lines and tab completions,
 * lets players join (PostLoginEvent) and disables the plugins on stop. main is the console: it
 * prints what the console and the joined players are sent and reads commands from standard input.
 */
package de.garberel.plugmaster.standin.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/** A running stand-in proxy. */
public final class BungeeHost {

    private final StandinProxy proxy;
    private final Recorder console;
    /** Where player messages are printed as they arrive, or null. */
    private final PrintStream echo;
    private boolean stopped;

    private BungeeHost(StandinProxy proxy, Recorder console, PrintStream echo) {
        this.proxy = proxy;
        this.console = console;
        this.echo = echo;
    }

    /** Loads and enables every plugin jar in {@code serverFolder/plugins}. */
    public static BungeeHost boot(File serverFolder) throws Exception {
        return boot(serverFolder, null);
    }

    private static BungeeHost boot(File serverFolder, PrintStream echo) throws IOException {
        Path plugins = serverFolder.toPath().resolve("plugins");
        Files.createDirectories(plugins);
        Path metrics = plugins.resolve("bStats").resolve("config.yml");
        if (!Files.exists(metrics)) {
            Files.createDirectories(metrics.getParent());
            Files.writeString(metrics, "enabled: false\n");
        }
        Recorder console = new Recorder(echo, "");
        StandinProxy proxy = new StandinProxy(serverFolder, console);
        ProxyServer.setInstance(proxy);
        BungeeHost host = new BungeeHost(proxy, console, echo);
        try {
            PluginManager manager = proxy.getPluginManager();
            manager.detectPlugins(plugins.toFile());
            manager.loadPlugins();
            manager.enablePlugins();
        } catch (RuntimeException | Error e) {
            host.stop();
            throw e;
        }
        return host;
    }

    /** Runs one console command line (without a leading slash). */
    public void dispatch(String commandLine) {
        if (!proxy.getPluginManager().dispatchCommand(proxy.getConsole(), commandLine)) {
            proxy.getConsole().sendMessage("Command not found");
        }
    }

    /** Suggestions for the last word of a console command line. */
    public List<String> complete(String commandLine) {
        List<String> suggestions = new ArrayList<>();
        proxy.getPluginManager().dispatchCommand(proxy.getConsole(), commandLine, suggestions);
        return suggestions;
    }

    public Recorder console() {
        return console;
    }

    /**
     * A player joins and the PostLoginEvent is called; without permissions given the player is an
     * admin holding every permission.
     */
    public Recorder join(String name, String... permissions) {
        Recorder messages = new Recorder(echo, "[" + name + "] ");
        Set<String> granted = permissions.length == 0 ? null : new HashSet<>(List.of(permissions));
        StandinPlayer player = new StandinPlayer(name, granted, messages);
        proxy.addPlayer(player);
        proxy.getPluginManager().callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
        return messages;
    }

    /**
     * Disables the plugins (the last loaded first) as the proxy does at shutdown, then releases the
     * plugins' jars and the proxy instance, so that another proxy can boot in this JVM.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        PluginManager manager = proxy.getPluginManager();
        List<Plugin> plugins = new ArrayList<>(manager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            proxy.getLogger().info("Disabling plugin " + plugin.getDescription().getName());
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                proxy.getLogger().log(Level.WARNING, "Exception disabling plugin "
                        + plugin.getDescription().getName(), t);
            }
            manager.unregisterCommands(plugin);
            manager.unregisterListeners(plugin);
        }
        for (Plugin plugin : plugins) {
            closeLoader(plugin);
        }
        proxy.closeLogger();
        releaseInstance();
    }

    /**
     * Closes the plugin's jar and takes its class loader out of the loaders that every plugin
     * class loader searches, which keep it for the life of the proxy process.
     */
    private void closeLoader(Plugin plugin) {
        ClassLoader loader = plugin.getClass().getClassLoader();
        try {
            Field all = loader.getClass().getDeclaredField("allLoaders");
            all.setAccessible(true);
            ((Set<?>) all.get(null)).remove(loader);
            ((URLClassLoader) loader).close();
        } catch (ReflectiveOperationException | IOException | ClassCastException e) {
            proxy.getLogger().log(Level.WARNING, "Could not release " + plugin.getFile(), e);
        }
    }

    /** ProxyServer takes one instance per JVM; the proxy process would end here instead. */
    private void releaseInstance() {
        try {
            Field instance = ProxyServer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) == proxy) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("the proxy instance could not be released", e);
        }
    }

    /**
     * {@code args[0]}: the server folder. Reads lines from standard input: {@code join <name>}
     * lets an admin join, {@code stop} stops, anything else is a console command.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar bungee-standin-1.0.0-server.jar <server-folder>");
            System.exit(2);
        }
        BungeeHost host = boot(new File(args[0]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("stop")) {
                break;
            }
            if (line.startsWith("join ")) {
                host.join(line.substring(5).trim());
            } else if (!line.isEmpty()) {
                host.dispatch(line.startsWith("/") ? line.substring(1) : line);
            }
        }
        host.stop();
        System.exit(0);
    }
}
