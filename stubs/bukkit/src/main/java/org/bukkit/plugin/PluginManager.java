/* Stand-in for the Bukkit API (not served by Maven Central): loads, enables and finds plug-ins. */
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin[] getPlugins();

    Plugin getPlugin(String name);

    Plugin loadPlugin(File file) throws InvalidPluginException;

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
