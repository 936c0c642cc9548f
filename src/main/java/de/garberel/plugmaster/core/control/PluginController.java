package de.garberel.plugmaster.core.control;

import java.util.List;

/**
 * Implemented by each platform module to control the plugins loaded on that
 * platform. Results, including failures, are reported as {@link ControlResult}.
 */
public interface PluginController {

    /** All loaded plugins. */
    List<PluginInfo> listPlugins();

    /** Detail info for a plugin, or {@code null} if not loaded. */
    PluginInfo info(String pluginName);

    /** Whether a plugin with that name is currently loaded in memory. */
    boolean isLoaded(String pluginName);

    /** Enables a disabled plugin. */
    ControlResult enable(String pluginName);

    /** Disables a plugin while leaving it loaded in memory. */
    ControlResult disable(String pluginName);

    /** Removes a plugin from memory. */
    ControlResult unload(String pluginName);

    /** Loads a jar file from the plugins folder by name. */
    ControlResult load(String jarName);

    /** Unloads and loads a plugin again. */
    ControlResult reload(String pluginName);

    /** Names of all loaded plugins (for tab completion). */
    List<String> pluginNames();

    /** Names of all .jar files in the plugins folder that are not loaded yet. */
    List<String> loadableJars();
}
