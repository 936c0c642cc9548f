/* Stand-in for the Bukkit API (not served by Maven Central): the registered event handlers. */
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class HandlerList {

    /** One @EventHandler method of a listener, registered by a plugin. */
    public static final class Registration {
        public final Plugin plugin;
        public final Listener listener;
        public final Method method;

        Registration(Plugin plugin, Listener listener, Method method) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
        }
    }

    private static final List<Registration> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {}

    public static void register(Plugin plugin, Listener listener, Method method) {
        HANDLERS.add(new Registration(plugin, listener, method));
    }

    public static List<Registration> getRegisteredListeners() {
        return HANDLERS;
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(registration -> registration.plugin == plugin);
    }

    public static void unregisterAll() {
        HANDLERS.clear();
    }
}
