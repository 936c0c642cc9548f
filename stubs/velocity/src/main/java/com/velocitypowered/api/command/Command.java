/* Stand-in for the Velocity API (not served by Maven Central): a command registered with the proxy. */
package com.velocitypowered.api.command;

public interface Command {
}
