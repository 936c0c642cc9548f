/* Stand-in for the Bukkit API (not served by Maven Central): where commands are looked up. */
package org.bukkit.command;

import java.util.List;

public interface CommandMap {

    void register(String fallbackPrefix, Command command);

    boolean dispatch(CommandSender sender, String commandLine);

    List<String> tabComplete(CommandSender sender, String commandLine);

    Command getCommand(String name);
}
