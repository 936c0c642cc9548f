/* Stand-in for the Velocity API (not served by Maven Central): the proxy a plug-in runs in. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;

import java.util.Collection;

public interface ProxyServer {

    Collection<Player> getAllPlayers();

    PluginManager getPluginManager();

    CommandManager getCommandManager();
}
