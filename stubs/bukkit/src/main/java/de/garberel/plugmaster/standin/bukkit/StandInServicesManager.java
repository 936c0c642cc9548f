/*
 * Stand-in Bukkit server (no Bukkit server can be had here): the services plug-ins register for
 * each other, first registered first served.
 */
package de.garberel.plugmaster.standin.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicesManager;

final class StandInServicesManager implements ServicesManager {

    private record Registration(Class<?> service, Object provider, Plugin plugin) {
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        registrations.add(new Registration(service, provider, plugin));
    }

    @Override
    public <T> T load(Class<T> service) {
        // Returns the first provider registered for exactly this class; Bukkit returns the one
        // with the highest ServicePriority, which this register does not take.
        for (Registration registration : registrations) {
            if (registration.service == service) {
                return service.cast(registration.provider);
            }
        }
        return null;
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration.plugin == plugin);
    }
}
