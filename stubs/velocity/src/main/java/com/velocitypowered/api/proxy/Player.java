/* Stand-in for the Velocity API (not served by Maven Central): a player connected to the proxy. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

public interface Player extends CommandSource {

    String getUsername();
}
