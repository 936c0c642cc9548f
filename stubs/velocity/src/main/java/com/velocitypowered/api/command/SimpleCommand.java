/* Stand-in for the Velocity API (not served by Maven Central): a command that takes its arguments as a string array. */
package com.velocitypowered.api.command;

import java.util.Collections;
import java.util.List;

public interface SimpleCommand extends Command {

    /** One run of the command: who ran it, under which alias, with which arguments. */
    interface Invocation {

        CommandSource source();

        String alias();

        String[] arguments();
    }

    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return Collections.emptyList();
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }
}
