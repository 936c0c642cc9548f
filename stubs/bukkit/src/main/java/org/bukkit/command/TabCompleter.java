/* Stand-in for the Bukkit API (not served by Maven Central): completes a plug-in's command. */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
