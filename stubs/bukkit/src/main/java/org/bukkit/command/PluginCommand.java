/* Stand-in for the Bukkit API (not served by Maven Central): a command declared in a plugin.yml. */
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, Plugin owner) {
        super(name, aliases);
        this.owningPlugin = owner;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException here; this stub messages the sender instead.
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "': " + owningPlugin.getName() + " is disabled.");
            return false;
        }
        CommandExecutor target = executor != null ? executor : owningPlugin;
        return target.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter target = completer != null ? completer : owningPlugin;
        List<String> result = owningPlugin.isEnabled() ? target.onTabComplete(sender, this, alias, args) : null;
        // Bukkit completes player names on null; this stub returns none.
        return result == null ? Collections.emptyList() : result;
    }
}
