/*
 * Stand-in for the Bukkit API (not served by Maven Central): the server's plugin manager. It keeps
 * the loaded plug-ins in "plugins" and "lookupNames", registers their plugin.yml commands in the
 * command map and dispatches events to @EventHandler methods.
 */
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

public final class SimplePluginManager implements PluginManager {

    private final Server server;
    private final File pluginsFolder;
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> lookupNames = new HashMap<>();
    private final SimpleCommandMap commandMap;

    public SimplePluginManager(Server server, File pluginsFolder, SimpleCommandMap commandMap) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
        this.commandMap = commandMap;
    }

    /**
     * Loads every jar in the plugins folder; a jar that fails is logged and skipped. A jar of the
     * same file name waiting in the update folder replaces it first.
     */
    public List<Plugin> loadPlugins() {
        List<Plugin> loaded = new ArrayList<>();
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) {
            return loaded;
        }
        // Jars load in file-name order, and depend, softdepend and loadbefore are ignored, unlike
        // Bukkit, which orders loading by those dependencies.
        java.util.Arrays.sort(jars);
        for (File jar : jars) {
            File update = new File(server.getUpdateFolderFile(), jar.getName());
            try {
                if (update.isFile()) {
                    java.nio.file.Files.move(update.toPath(), jar.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    server.getLogger().info("Updated " + jar.getName() + " from " + update.getParent());
                }
            } catch (java.io.IOException e) {
                server.getLogger().log(Level.WARNING, "Could not update " + jar.getName() + ": " + e);
            }
            try {
                loaded.add(loadPlugin(jar));
            } catch (InvalidPluginException e) {
                server.getLogger().log(Level.SEVERE, "Could not load " + jar.getName() + ": " + e.getMessage());
            }
        }
        return loaded;
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return lookupNames.get(name.replace(' ', '_'));
    }

    @Override
    public synchronized Plugin loadPlugin(File file) throws InvalidPluginException {
        String name = PluginClassLoader.describe(file).getName();
        if (lookupNames.containsKey(name)) {
            throw new InvalidPluginException("a plugin named " + name + " is loaded already", null);
        }
        JavaPlugin plugin = PluginClassLoader.load(server, file, pluginsFolder);
        plugins.add(plugin);
        lookupNames.put(plugin.getName(), plugin);
        // Commands are registered at load here, whereas Bukkit registers a plugin's plugin.yml
        // commands when it enables the plugin.
        for (Map.Entry<String, Map<String, Object>> command : plugin.getDescription().getCommands().entrySet()) {
            commandMap.register(plugin.getName(), new PluginCommand(command.getKey(),
                    PluginDescriptionFile.aliases(command.getValue()), plugin));
        }
        return plugin;
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() && plugin instanceof JavaPlugin) {
            server.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            ((JavaPlugin) plugin).setEnabled(true);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled() && plugin instanceof JavaPlugin) {
            server.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            ((JavaPlugin) plugin).setEnabled(false);
            server.getScheduler().cancelTasks(plugin);
            server.getServicesManager().unregisterAll(plugin);
            HandlerList.unregisterAll(plugin);
        }
    }

    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) {
            disablePlugin(all[i]);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned, and a disabled plugin may register, unlike Bukkit,
        // which also takes declared non-public handlers and refuses listeners from disabled
        // plugins.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                HandlerList.register(plugin, listener, method);
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order, ignoring EventHandler priority and ignoreCancelled,
        // unlike Bukkit.
        for (HandlerList.Registration registration : HandlerList.getRegisteredListeners()) {
            if (!registration.plugin.isEnabled()
                    || !registration.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                registration.method.invoke(registration.listener, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                        + " to " + registration.plugin.getName(), e);
            }
        }
    }
}
