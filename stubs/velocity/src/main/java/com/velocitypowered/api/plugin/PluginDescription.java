/* Stand-in for the Velocity API (not served by Maven Central): what velocity-plugin.json says about a plug-in. */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {

    String getId();

    Optional<String> getVersion();
}
