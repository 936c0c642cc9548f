/* Stand-in for the Bukkit API (not served by Maven Central): commands by label, plain and "plugin:label". */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {

    private final Map<String, Command> knownCommands = new LinkedHashMap<>();

    @Override
    public void register(String fallbackPrefix, Command command) {
        List<String> labels = new ArrayList<>();
        labels.add(command.getName());
        labels.addAll(command.getAliases());
        for (String label : labels) {
            String key = label.toLowerCase(Locale.ROOT);
            knownCommands.putIfAbsent(key, command);
            knownCommands.put(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + key, command);
        }
        command.register(this);
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" ", -1);
        Command command = getCommand(words[0]);
        if (command == null) {
            return false;
        }
        // Bukkit wraps an exception from execute in a CommandException; here it passes through
        // unchanged.
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        if (words.length < 2) {
            List<String> labels = new ArrayList<>();
            for (String label : knownCommands.keySet()) {
                // Bukkit leaves out commands the sender lacks permission for; this stub lists
                // every matching label.
                if (label.startsWith(words[0].toLowerCase(Locale.ROOT))) {
                    labels.add(label);
                }
            }
            Collections.sort(labels);
            return labels;
        }
        Command command = getCommand(words[0]);
        if (command == null) {
            return Collections.emptyList();
        }
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
