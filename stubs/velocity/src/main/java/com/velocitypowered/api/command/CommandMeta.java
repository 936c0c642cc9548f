/* Stand-in for the Velocity API (not served by Maven Central): the name and aliases a command is registered under. */
package com.velocitypowered.api.command;

import java.util.Collection;

public interface CommandMeta {

    Collection<String> getAliases();

    /** Builds a meta from the primary alias and any further ones. */
    interface Builder {

        Builder aliases(String... aliases);

        CommandMeta build();
    }
}
