/*
 * Lists, enables, disables, loads, unloads and reloads server plugins at runtime, and reports
 * every outcome as a ControlResult message instead of throwing. Queries and enable/disable go
 * through the plugin manager, fetched fresh on each call; load reads a jar from the folder that
 * holds this plugin's data folder. unload first resolves a Registry over the manager's internal
 * fields, then disables the plugin and has the Registry drop its listeners, tasks, services,
 * registration and commands, and finally closes its classloader. reload chains unload and load,
 * fixing the jar name before unloading.
 */
package de.garberel.plugmaster.bukkit;

import de.garberel.plugmaster.core.PluginScanner;
import de.garberel.plugmaster.core.control.ControlResult;
import de.garberel.plugmaster.core.control.PluginController;
import de.garberel.plugmaster.core.control.PluginInfo;
import de.garberel.plugmaster.core.platform.ServerType;
import de.garberel.plugmaster.core.util.MiniYaml;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Drives Bukkit's {@link PluginManager}.
 *
 * <p>enable/disable go through the official API. load/unload do not - unload
 * reaches into {@link SimplePluginManager} and its internal fields by name:
 * {@link Registry} holds the shared unload steps, {@link BukkitRegistry}
 * works on CraftBukkit's own manager and {@link PaperRegistry} on Paper's
 * instance manager. If neither can be resolved, nothing is unloaded.
 */
public final class BukkitPluginController implements PluginController {

    /** Closes a successful unload's hint; reload takes it back out, having loaded the jar itself. */
    private static final String LOAD_HINT = "Read it back in with /pm load ";

    /**
     * The hosting plugin, compared by identity so it can never be disabled, unloaded or reloaded
     * through itself, and skipped as a dependent; the parent of its data folder is taken as the
     * plugins folder.
     */
    private final JavaPlugin self;

    public BukkitPluginController(JavaPlugin self) {
        this.self = self;
    }

    /**
     * Fetched on every call rather than stored, so each operation works on the server's current
     * manager.
     */
    private PluginManager manager() {
        return Bukkit.getPluginManager();
    }

    @Override
    public List<PluginInfo> listPlugins() {
        List<PluginInfo> result = new ArrayList<>();
        for (Plugin plugin : manager().getPlugins()) {
            result.add(toInfo(plugin));
        }
        // Sorted by name ignoring case, so 'alpha', 'Beta' and 'gamma' come out in that order
        // whatever order the manager keeps.
        result.sort(Comparator.comparing(PluginInfo::name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    @Override
    public PluginInfo info(String pluginName) {
        Plugin plugin = manager().getPlugin(pluginName);
        // An unknown name yields null rather than an exception, so callers can treat it as not
        // loaded.
        return plugin == null ? null : toInfo(plugin);
    }

    @Override
    public boolean isLoaded(String pluginName) {
        return manager().getPlugin(pluginName) != null;
    }

    /**
     * Builds a PluginInfo snapshot from the descriptor; a null command map or dependency list
     * becomes an empty collection, so consumers never see null there, and command names are copied
     * into a new list.
     */
    private PluginInfo toInfo(Plugin plugin) {
        PluginDescriptionFile desc = plugin.getDescription();
        return new PluginInfo(
                desc.getName(),
                desc.getVersion(),
                desc.getAuthors(),
                desc.getDescription(),
                desc.getWebsite(),
                plugin.isEnabled(),
                new ArrayList<>(desc.getCommands() == null
                        ? Collections.emptySet() : desc.getCommands().keySet()),
                desc.getDepend() == null ? Collections.emptyList() : desc.getDepend(),
                desc.getSoftDepend() == null ? Collections.emptyList() : desc.getSoftDepend());
    }

    @Override
    public ControlResult enable(String pluginName) {
        Plugin plugin = manager().getPlugin(pluginName);
        if (plugin == null) {
            return ControlResult.fail("Plugin '" + pluginName + "' is not loaded.");
        }
        // Enabling an already enabled plugin counts as success, so repeating the command is
        // harmless.
        if (plugin.isEnabled()) {
            return ControlResult.ok(plugin.getName() + " is already enabled.");
        }
        // An exception from the plugin's own startup becomes a failure result instead of reaching
        // the caller.
        try {
            manager().enablePlugin(plugin);
        } catch (RuntimeException e) {
            return ControlResult.fail(plugin.getName()
                    + " threw an error while enabling: " + message(e));
        }
        // enablePlugin can return normally while the plugin stays off, so the state is checked
        // again before success is reported.
        return plugin.isEnabled()
                ? ControlResult.ok(plugin.getName() + " is now enabled.")
                : ControlResult.fail(plugin.getName() + " could not be enabled (nothing was thrown, it just stayed off).");
    }

    @Override
    public ControlResult disable(String pluginName) {
        Plugin plugin = manager().getPlugin(pluginName);
        if (plugin == null) {
            return ControlResult.fail("Plugin '" + pluginName + "' is not loaded.");
        }
        if (plugin == self) {
            return ControlResult.fail("PlugMaster cannot disable itself.");
        }
        if (!plugin.isEnabled()) {
            return ControlResult.ok(plugin.getName() + " is already disabled.");
        }

        // Dependents are collected before disabling, while they can still be seen as enabled and
        // depending on the target.
        List<String> dependents = findDependents(plugin.getName());
        try {
            manager().disablePlugin(plugin);
        } catch (RuntimeException e) {
            return ControlResult.fail(plugin.getName()
                    + " threw an error while disabling: " + message(e));
        }
        // With no dependents a plain success is returned; otherwise their names are joined into a
        // warning, e.g. "A, B".
        if (dependents.isEmpty()) {
            return ControlResult.ok(plugin.getName() + " is now disabled.");
        }
        return ControlResult.okWithWarning(plugin.getName() + " is now disabled.",
                "These plugins depend on it and may no longer work properly: "
                        + String.join(", ", dependents));
    }

    /** Enabled plugins that announce a hard or soft dependency on the target. */
    private List<String> findDependents(String pluginName) {
        // Matching ignores case and checks both hard and soft dependencies, so a candidate listing
        // 'economy' is reported when 'Economy' is disabled; disabled candidates and this plugin
        // are never listed.
        List<String> dependents = new ArrayList<>();
        for (Plugin candidate : manager().getPlugins()) {
            if (!candidate.isEnabled() || candidate == self) {
                continue;
            }
            PluginDescriptionFile desc = candidate.getDescription();
            if (containsIgnoreCase(desc.getDepend(), pluginName)
                    || containsIgnoreCase(desc.getSoftDepend(), pluginName)) {
                dependents.add(candidate.getName());
            }
        }
        return dependents;
    }

    private boolean containsIgnoreCase(List<String> list, String value) {
        // A descriptor without a dependency list has nothing to match.
        if (list == null) {
            return false;
        }
        for (String entry : list) {
            if (entry.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ControlResult unload(String pluginName) {
        Plugin plugin = manager().getPlugin(pluginName);
        if (plugin == null) {
            return ControlResult.fail("Plugin '" + pluginName + "' is not loaded.");
        }
        if (plugin == self) {
            return ControlResult.fail("PlugMaster cannot unload itself.");
        }
        // The internal field access below only works on SimplePluginManager, so any other manager
        // is refused before anything changes.
        if (!(manager() instanceof SimplePluginManager)) {
            return ControlResult.fail("This server does not use SimplePluginManager - unload() is not supported.");
        }

        // Find the jar and resolve the registry before anything is changed, so an
        // unknown server layout is refused without leaving the plugin half unloaded.
        File jarFile = jarInPluginsFolder(plugin);
        // The name is kept only for the final hint; a missing jar does not stop the unload.
        String fileName = jarFile == null ? null : jarFile.getName();

        Registry registry;
        try {
            registry = Registry.resolve((SimplePluginManager) manager(), plugin);
        } catch (ReflectiveOperationException e) {
            return ControlResult.fail("Internal server fields have changed, unload() is not possible "
                    + "(probably a new server version PlugMaster has not been adapted to yet): "
                    + message(e));
        }
        // resolve returns null when the plugin is in neither the CraftBukkit nor the Paper list;
        // the plugin is still untouched at this point.
        if (registry == null) {
            return ControlResult.fail("This server keeps its plugins somewhere PlugMaster does not know. "
                    + plugin.getName() + " was left alone rather than half unloaded.");
        }

        // Remembered so that restoreEnabled switches the plugin back on only if it was on before a
        // failed removal.
        boolean wasEnabled = plugin.isEnabled();
        try {
            if (wasEnabled) {
                // Disabling comes before removal, so the plugin's shutdown runs while it is still
                // registered.
                manager().disablePlugin(plugin);
            }
        } catch (RuntimeException e) {
            return ControlResult.fail(plugin.getName()
                    + " could not be disabled, aborting before the unload: " + message(e));
        }

        // remove returns null on success; a reason means a failure, and the outcome of restoring
        // the enabled state is appended to the message.
        String problem = registry.remove(plugin);
        if (problem != null) {
            return ControlResult.fail("Unload failed: " + problem + restoreEnabled(plugin, wasEnabled));
        }

        // The classloader is closed only after the registry has dropped the plugin; a close
        // problem only turns into part of the hint, never into a failure.
        String closeProblem = closeClassLoader(plugin);
        // Asks the JVM for a collection so the now unreferenced plugin classes can go; the JVM may
        // ignore the request.
        System.gc();

        // With both problems present the hint reads: registry warning, then the classloader
        // problem, then the load hint such as "Read it back in with /pm load Foo.jar".
        String hint = fileName == null
                ? "File unknown - " + plugin.getName() + " cannot be loaded again without a file name."
                : LOAD_HINT + fileName;
        if (closeProblem != null) {
            hint = "The classloader could not be closed (" + closeProblem + ") - the jar may stay locked. " + hint;
        }
        if (registry.warning() != null) {
            hint = registry.warning() + " " + hint;
        }
        // A successful unload always carries a warning, because a hint is always built.
        return ControlResult.okWithWarning(plugin.getName() + " was unloaded.", hint);
    }

    @Override
    public ControlResult load(String fileName) {
        // A name like "Foo.jar" resolves to Foo.jar next to this plugin's data folder.
        File pluginsFolder = self.getDataFolder().getParentFile();
        File jarFile = new File(pluginsFolder, fileName);
        if (!jarFile.isFile()) {
            return ControlResult.fail("File not found: " + jarFile.getName()
                    + " (looked in the plugins folder)");
        }

        Plugin loaded;
        try {
            // Any exception from loadPlugin, checked or not, becomes a failure result.
            loaded = manager().loadPlugin(jarFile);
        } catch (Exception e) {
            return ControlResult.fail("Could not load " + jarFile.getName() + ": " + message(e));
        }
        if (loaded == null) {
            return ControlResult.fail(jarFile.getName() + " contains no valid plugin.");
        }

        try {
            // onLoad runs before enablePlugin to keep the load-then-enable order; if it throws,
            // the failure is returned and the plugin stays as loadPlugin left it.
            loaded.onLoad();
        } catch (RuntimeException e) {
            return ControlResult.fail(loaded.getName() + " threw an error in onLoad(): " + message(e));
        }
        try {
            manager().enablePlugin(loaded);
        } catch (RuntimeException e) {
            return ControlResult.fail(loaded.getName()
                    + " was loaded, but onEnable() threw an error: " + message(e));
        }
        // A plugin that loads but stays off is still reported as loaded, with a warning rather
        // than a failure.
        return loaded.isEnabled()
                ? ControlResult.ok(loaded.getName() + " "
                        + loaded.getDescription().getVersion() + " loaded and enabled.")
                : ControlResult.okWithWarning(loaded.getName() + " loaded.",
                        "it stayed disabled after loading.");
    }

    @Override
    public ControlResult reload(String pluginName) {
        Plugin plugin = manager().getPlugin(pluginName);
        if (plugin == null) {
            return ControlResult.fail("Plugin '" + pluginName + "' is not loaded.");
        }
        if (plugin == self) {
            // Refused before any lookup of the jar, because unloading this plugin would also
            // remove the code doing the reload.
            return ControlResult.fail("PlugMaster cannot reload itself - use /pm update reload-config for that.");
        }

        // The jar is located before unloading because unload only returns the name inside a hint;
        // without a jar in the plugins folder nothing is changed.
        File jarFile = jarInPluginsFolder(plugin);
        if (jarFile == null) {
            return ControlResult.fail(plugin.getName() + " has no jar in the plugins folder, reload() is not possible.");
        }
        String fileName = jarFile.getName();

        // A failed unload aborts before anything is loaded; a failed load after a successful
        // unload leaves the plugin gone until a restart, as the message says.
        ControlResult unloaded = unload(pluginName);
        if (!unloaded.success()) {
            return ControlResult.fail("Reload aborted during the unload: " + unloaded.message());
        }

        ControlResult loaded = load(fileName);
        if (!loaded.success()) {
            return ControlResult.fail(pluginName + " was unloaded but could not be loaded again: "
                    + loaded.message() + " - the server now needs a restart to bring " + pluginName + " back.");
        }
        // The unload hint ends with the load step that was just taken; what stands before it (stale
        // commands, a locked jar) and a load warning are passed on.
        String warning = (unloaded.warning().replace(LOAD_HINT + fileName, "")
                + (loaded.warning() == null ? "" : " " + loaded.warning())).trim();
        return warning.isEmpty() ? ControlResult.ok(pluginName + " was reloaded.")
                : ControlResult.okWithWarning(pluginName + " was reloaded.", warning);
    }

    @Override
    public List<String> pluginNames() {
        List<String> names = new ArrayList<>();
        // Names come in the manager's order, unsorted.
        for (Plugin plugin : manager().getPlugins()) {
            names.add(plugin.getName());
        }
        return names;
    }

    @Override
    public List<String> loadableJars() {
        File pluginsFolder = self.getDataFolder().getParentFile();
        // listFiles returns null for a missing or unreadable folder, which gives an empty list;
        // the suffix test ignores case, so "Foo.JAR" is accepted.
        File[] jars = pluginsFolder == null ? null : pluginsFolder.listFiles(
                (dir, fileName) -> fileName.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) {
            return Collections.emptyList();
        }
        // Loaded names are normalized the same way as descriptor names, so both sides of the
        // comparison below match.
        Set<String> loaded = new HashSet<>();
        for (Plugin plugin : manager().getPlugins()) {
            loaded.add(PluginScanner.normalizeName(plugin.getName()));
        }
        List<String> names = new ArrayList<>();
        for (File jar : jars) {
            String name = null;
            try {
                Map<String, Object> descriptor = PluginScanner.descriptorOf(jar.toPath(), ServerType.BUKKIT);
                if (descriptor != null) {
                    name = MiniYaml.string(descriptor, "name", null);
                }
            } catch (IOException | RuntimeException e) {
                // a jar whose descriptor cannot be read is still listed
            }
            // A jar is offered when its descriptor gives no name or names a plugin that is not
            // loaded; with 'Foo' loaded, a jar declaring name: Foo is hidden, while a jar whose
            // descriptor cannot be read is always listed.
            if (name == null || !loaded.contains(PluginScanner.normalizeName(name))) {
                names.add(jar.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Switches a previously enabled plugin back on and describes the outcome. */
    private String restoreEnabled(Plugin plugin, boolean wasEnabled) {
        // Returns an empty string when the plugin was off before, so the failure message stays
        // unchanged; every other text starts with a space so it can be appended.
        if (!wasEnabled) {
            return "";
        }
        try {
            manager().enablePlugin(plugin);
        } catch (RuntimeException e) {
            return " " + plugin.getName() + " could not be switched back on either ("
                    + message(e) + ") and is now disabled.";
        }
        // As in enable, a normal return is not taken as proof, so the state is checked again.
        return plugin.isEnabled()
                ? " " + plugin.getName() + " was switched back on and is unchanged."
                : " " + plugin.getName() + " stayed off and is now disabled.";
    }

    // finds the plugin's jar in the plugins folder, first through the plugin
    // itself, then by scanning the descriptors of all jars there
    private File jarInPluginsFolder(Plugin plugin) {
        // A jar known from the plugin itself counts only when it sits in the plugins folder,
        // because load() looks only there.
        File pluginsFolder = self.getDataFolder().getParentFile();
        File direct = jarFileOf(plugin);
        if (direct != null && sameFolder(direct.getParentFile(), pluginsFolder)) {
            return direct;
        }
        // otherwise look for a jar whose descriptor names the same plugin
        File[] jars = pluginsFolder.listFiles(
                (dir, fileName) -> fileName.toLowerCase(Locale.ROOT).endsWith(".jar"));
        if (jars == null) {
            return null;
        }
        // The first jar whose normalized descriptor name equals the plugin's is returned; with
        // several matches, the listFiles order decides.
        String wanted = PluginScanner.normalizeName(plugin.getName());
        for (File jar : jars) {
            try {
                Map<String, Object> descriptor = PluginScanner.descriptorOf(jar.toPath(), ServerType.BUKKIT);
                if (descriptor == null) {
                    continue;
                }
                String name = MiniYaml.string(descriptor, "name", null);
                if (name != null && PluginScanner.normalizeName(name).equals(wanted)) {
                    return jar;
                }
            } catch (IOException | RuntimeException e) {
                // an unreadable jar cannot be the right one
            }
        }
        return null;
    }

    /**
     * Canonical paths resolve links and ".." segments; if resolving fails, absolute paths are
     * compared instead.
     */
    private static boolean sameFolder(File a, File b) {
        if (a == null || b == null) {
            return false;
        }
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    /**
     * Reads the jar through JavaPlugin's non-public getFile(), falling back to
     * the first URL of the plugin's classloader.
     */
    private static File jarFileOf(Plugin plugin) {
        // getFile is looked up on JavaPlugin itself and made accessible; any failure, including a
        // non-File result, falls back to the classloader.
        if (plugin instanceof JavaPlugin) {
            try {
                Method getFile = JavaPlugin.class.getDeclaredMethod("getFile");
                getFile.setAccessible(true);
                Object file = getFile.invoke(plugin);
                if (file instanceof File) {
                    return (File) file;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // fall through to the classloader
            }
        }
        // The fallback takes the first URL of a URLClassLoader; an unconvertible URL, a loader
        // with no URLs or any other loader type gives null.
        ClassLoader loader = plugin.getClass().getClassLoader();
        if (loader instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader) loader).getURLs();
            if (urls.length > 0) {
                try {
                    return new File(urls[0].toURI());
                } catch (URISyntaxException | IllegalArgumentException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Closes the plugin's classloader so its jar can be released. Returns the
     * problem if closing failed, otherwise null.
     */
    private static String closeClassLoader(Plugin plugin) {
        // A loader that is not a URLClassLoader has nothing to close and counts as success.
        ClassLoader loader = plugin.getClass().getClassLoader();
        if (!(loader instanceof URLClassLoader)) {
            return null;
        }
        try {
            ((URLClassLoader) loader).close();
            return null;
        } catch (IOException | RuntimeException e) {
            return message(e);
        }
    }

    private static String message(Throwable error) {
        // Exceptions without a message fall back to toString, e.g.
        // "java.lang.NullPointerException".
        return error.getMessage() == null ? error.toString() : error.getMessage();
    }

    /**
     * getDeclaredField only sees fields declared on the exact owner class, not inherited ones, so
     * owner must be the declaring class; a missing field throws NoSuchFieldException.
     */
    private static Object field(Class<?> owner, Object instance, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * The server internals an unload has to change beyond the official API:
     * listeners, tasks, services, the plugin registration and its commands.
     *
     * <p>
     * {@link #resolve} uses CraftBukkit's registry when the plugin is listed
     * there and otherwise tries Paper's instance manager.
     */
    private abstract static class Registry {

        /**
         * The command map and its knownCommands map, shared by both variants and used only when
         * commands are removed.
         */
        private final SimpleCommandMap commandMap;
        private final Map<String, Command> knownCommands;
        /**
         * Set by remove once detaching has succeeded and read by unload afterwards; null means
         * every command was removed.
         */
        private String warning;

        Registry(SimpleCommandMap commandMap, Map<String, Command> knownCommands) {
            this.commandMap = commandMap;
            this.knownCommands = knownCommands;
        }

        String warning() {
            return warning;
        }

        /**
         * Both command fields are read first; a missing field throws here, before anything is
         * changed.
         */
        static Registry resolve(SimplePluginManager manager, Plugin plugin) throws ReflectiveOperationException {
            SimpleCommandMap commandMap = (SimpleCommandMap) field(SimplePluginManager.class, manager, "commandMap");
            @SuppressWarnings("unchecked")
            Map<String, Command> knownCommands = (Map<String, Command>) field(SimpleCommandMap.class, commandMap,
                    "knownCommands");

            @SuppressWarnings("unchecked")
            List<Plugin> plugins = (List<Plugin>) field(SimplePluginManager.class, manager, "plugins");
            // The CraftBukkit list is checked first; only a plugin absent from it is looked for in
            // Paper's instance manager.
            if (plugins.contains(plugin)) {
                @SuppressWarnings("unchecked")
                Map<String, Plugin> lookupNames = (Map<String, Plugin>) field(SimplePluginManager.class, manager,
                        "lookupNames");
                return new BukkitRegistry(commandMap, knownCommands, plugins, lookupNames);
            }
            // null when the plugin is registered nowhere we know
            return PaperRegistry.tryResolve(manager, plugin, commandMap, knownCommands);
        }

        /** Returns null on success, the reason on failure. */
        String remove(Plugin plugin) {
            // Listeners come first: if they cannot be unregistered, the method returns before
            // anything else has been touched.
            try {
                HandlerList.unregisterAll(plugin);
            } catch (RuntimeException e) {
                return "Listeners could not be unregistered, nothing was unloaded: " + message(e);
            }
            // tasks and services are cleaned up best effort; command problems only
            // become a warning
            cancelTasksQuietly(plugin);
            unregisterServicesQuietly(plugin);
            try {
                // Any exception while detaching stops the removal, though tasks and services are
                // already gone by then.
                detach(plugin);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return message(e);
            }
            // Command removal runs last and can only produce a warning, never a failure.
            warning = removeCommands(plugin);
            return null;
        }

        /** Takes the plugin out of whatever field holds it - the part that varies. */
        abstract void detach(Plugin plugin) throws ReflectiveOperationException;

        /**
         * Removes the plugin's namespaced and owned commands from the command map.
         * Returns a warning if some could not be removed, otherwise null.
         */
        private String removeCommands(Plugin plugin) {
            // For plugin "MyPlugin" the prefix is "myplugin:"; entries whose PluginCommand belongs
            // to the plugin are also taken, which catches unprefixed labels.
            String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
            // Keys are collected first and removed in a second pass, so the map is never changed
            // while it is being iterated.
            List<String> doomed = new ArrayList<>();
            try {
                for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
                    if (!entry.getKey().startsWith(prefix) && !ownedBy(entry.getValue(), plugin)) {
                        continue;
                    }
                    doomed.add(entry.getKey());
                }
            } catch (RuntimeException e) {
                // reading the map failed before anything was changed - nothing is partial
                return "The command map could not be read (" + message(e)
                        + "), so " + plugin.getName()
                        + "'s commands stay registered until the next restart.";
            }
            int stuck = 0;
            for (String name : doomed) {
                // Each command is unregistered from the map before its entry is removed; an
                // unregister failure is ignored because the removal is still tried.
                Command command = knownCommands.get(name);
                if (command != null) {
                    try {
                        command.unregister(commandMap);
                    } catch (RuntimeException ignore) {
                        // best effort - the map entry is removed below either way
                    }
                }
                try {
                    knownCommands.remove(name);
                } catch (RuntimeException e) {
                    // Only entries that could not be removed count, e.g. 2 stuck gives "2 of
                    // MyPlugin's commands could not be taken out...".
                    stuck++; // this one label answers until the next restart
                }
            }
            if (stuck == 0) {
                return null;
            }
            return stuck + " of " + plugin.getName()
                    + "'s commands could not be taken out of the command map and keep answering until the next restart.";
        }

        private static boolean ownedBy(Command command, Plugin plugin) {
            // Ownership is checked by identity against the plugin instance.
            return command instanceof PluginCommand && ((PluginCommand) command).getPlugin() == plugin;
        }

        // cancels tasks the plugin left scheduled
        private static void cancelTasksQuietly(Plugin plugin) {
            try {
                // LinkageError is caught too, so a scheduler whose signatures differ cannot break
                // the unload.
                Bukkit.getScheduler().cancelTasks(plugin);
            } catch (RuntimeException | LinkageError ignore) {
                // best effort
            }
        }

        // drops services the plugin registered
        private static void unregisterServicesQuietly(Plugin plugin) {
            try {
                // Like task cancelling, failures here are swallowed and never stop the removal.
                Bukkit.getServicesManager().unregisterAll(plugin);
            } catch (RuntimeException | LinkageError ignore) {
                // best effort
            }
        }
    }

    private static final class BukkitRegistry extends Registry {

        private final List<Plugin> plugins;
        private final Map<String, Plugin> lookupNames;

        BukkitRegistry(SimpleCommandMap commandMap, Map<String, Command> knownCommands,
                List<Plugin> plugins, Map<String, Plugin> lookupNames) {
            super(commandMap, knownCommands);
            this.plugins = plugins;
            this.lookupNames = lookupNames;
        }

        @Override
        void detach(Plugin plugin) {
            // Removes the plugin from the list and every lookup entry that points to this instance
            // by identity, whatever name it is stored under.
            plugins.remove(plugin);
            lookupNames.values().removeIf(entry -> entry == plugin);
        }
    }

    /**
     * Registry for plugins held by Paper's own plugin manager, reached through
     * SimplePluginManager's {@code paperPluginManager} and its
     * {@code instanceManager}.
     */
    private static final class PaperRegistry extends Registry {

        private final List<Plugin> plugins;
        private final Map<String, Plugin> lookupNames;
        /**
         * May be null, in which case removeFromDependencyTree does nothing.
         */
        private final Object dependencyTree;

        private PaperRegistry(SimpleCommandMap commandMap, Map<String, Command> knownCommands,
                List<Plugin> plugins, Map<String, Plugin> lookupNames, Object dependencyTree) {
            super(commandMap, knownCommands);
            this.plugins = plugins;
            this.lookupNames = lookupNames;
            this.dependencyTree = dependencyTree;
        }

        static PaperRegistry tryResolve(SimplePluginManager manager, Plugin plugin,
                SimpleCommandMap commandMap, Map<String, Command> knownCommands) {
            try {
                // Any missing field or runtime error makes this return null, which unload reports
                // as an unknown layout rather than as an internal error.
                Object paperManager = field(SimplePluginManager.class, manager, "paperPluginManager");
                if (paperManager == null) {
                    return null;
                }
                // The instance manager's fields are read from its runtime class, since its type is
                // not known here.
                Object instances = field(paperManager.getClass(), paperManager, "instanceManager");
                if (instances == null) {
                    return null;
                }
                @SuppressWarnings("unchecked")
                List<Plugin> plugins = (List<Plugin>) field(instances.getClass(), instances, "plugins");
                if (plugins == null || !plugins.contains(plugin)) {
                    return null;
                }
                @SuppressWarnings("unchecked")
                Map<String, Plugin> lookupNames = (Map<String, Plugin>) field(instances.getClass(), instances,
                        "lookupNames");
                Object dependencyTree = field(instances.getClass(), instances, "dependencyTree");
                return new PaperRegistry(commandMap, knownCommands, plugins, lookupNames, dependencyTree);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }

        @Override
        void detach(Plugin plugin) throws ReflectiveOperationException {
            // The dependency tree is updated first, so if no matching remove method exists the
            // plugin lists are still untouched; an exception in any step stops the later ones and
            // becomes the failure reason in remove.
            removeFromDependencyTree(plugin);
            plugins.remove(plugin);
            lookupNames.values().removeIf(entry -> entry == plugin);
            unregisterClassLoader(plugin);
        }

        /**
         * Removes the plugin's description from Paper's dependency tree through a
         * one-argument {@code remove} method that accepts it.
         */
        private void removeFromDependencyTree(Plugin plugin) throws ReflectiveOperationException {
            if (dependencyTree == null) {
                return;
            }
            Object meta = plugin.getDescription();
            // Any public method named remove whose single parameter accepts the plugin's
            // descriptor is used; only the first such method is invoked.
            for (Method method : dependencyTree.getClass().getMethods()) {
                if (!method.getName().equals("remove")) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 1 && parameters[0].isInstance(meta)) {
                    method.invoke(dependencyTree, meta);
                    return;
                }
            }
            // Having no matching method makes the unload fail instead of leaving the tree pointing
            // at a removed plugin.
            throw new NoSuchMethodException("this Paper build has no MetaDependencyTree.remove(PluginMeta)");
        }

        /**
         * Removes the plugin's classloader from Paper's classloader storage, if a
         * matching {@code unregisterClassloader} method exists.
         */
        private static void unregisterClassLoader(Plugin plugin) throws ReflectiveOperationException {
            ClassLoader loader = plugin.getClass().getClassLoader();
            // A missing storage class or instance method throws, and remove reports that as the
            // failure reason; a null instance or no matching method simply returns.
            Class<?> storageType = Class
                    .forName("io.papermc.paper.plugin.provider.classloader.PaperClassLoaderStorage");
            Object storage = storageType.getMethod("instance").invoke(null);
            if (storage == null) {
                return;
            }
            for (Method method : storageType.getMethods()) {
                if (!method.getName().equals("unregisterClassloader")) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 1 && parameters[0].isInstance(loader)) {
                    method.invoke(storage, loader);
                    return;
                }
            }
        }
    }
}
