/* Stand-in for the Velocity API (not served by Maven Central): one loaded plug-in. */
package com.velocitypowered.api.plugin;

public interface PluginContainer {

    PluginDescription getDescription();
}
