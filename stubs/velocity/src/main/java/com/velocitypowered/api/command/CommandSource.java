/* Stand-in for the Velocity API (not served by Maven Central): whoever runs a command. */
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
