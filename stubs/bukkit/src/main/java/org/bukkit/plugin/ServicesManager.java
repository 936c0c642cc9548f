/* Stand-in for the Bukkit API (not served by Maven Central): services plug-ins offer each other. */
package org.bukkit.plugin;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin);

    <T> T load(Class<T> service);

    void unregisterAll(Plugin plugin);
}
