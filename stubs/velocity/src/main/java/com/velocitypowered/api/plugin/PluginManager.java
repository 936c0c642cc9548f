/* Stand-in for the Velocity API (not served by Maven Central): the plug-ins the proxy has loaded. */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {

    Optional<PluginContainer> getPlugin(String id);
}
