/*
 * Stand-in Velocity proxy (own code, the Velocity proxy is not to be had here): the command manager.
 * Commands are kept under every alias of their meta; a line runs through the command found by its
 * first word, a SimpleCommand being asked hasPermission before execute or suggest.
 */
package de.garberel.plugmaster.standin.velocity;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

/**
 * Keeps each registered command under every lowercased alias of its meta, a later registration
 * taking over a shared alias, and runs or completes a line through the command its first word
 * names, after asking hasPermission with the same invocation. Only a SimpleCommand is run here:
 * any other Command found counts as unknown, unlike Velocity, which also runs its raw and
 * Brigadier commands.
 */
final class Commands implements CommandManager {

    private final Map<String, Command> byAlias = new LinkedHashMap<>();

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>();
        aliases.add(alias.toLowerCase(Locale.ROOT));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                for (String extra : more) {
                    aliases.add(extra.toLowerCase(Locale.ROOT));
                }
                return this;
            }

            @Override
            public CommandMeta build() {
                Collection<String> fixed = Collections.unmodifiableList(new ArrayList<>(aliases));
                return () -> fixed;
            }
        };
    }

    @Override
    public synchronized void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            byAlias.put(alias, command);
        }
    }

    synchronized void clear() {
        byAlias.clear();
    }

    void execute(CommandSource source, String line) {
        String[] words = line.trim().split(" +", 2);
        SimpleCommand command = find(words[0]);
        String[] args = words.length < 2 ? new String[0] : words[1].trim().split(" +");
        SimpleCommand.Invocation invocation = invocation(source, words[0], args);
        if (command == null || !command.hasPermission(invocation)) {
            source.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        command.execute(invocation);
    }

    List<String> suggest(CommandSource source, String line) {
        String text = line.stripLeading();
        int space = text.indexOf(' ');
        if (space < 0) {
            List<String> aliases = new ArrayList<>();
            for (String alias : aliases()) {
                SimpleCommand command = find(alias);
                if (command != null && alias.startsWith(text.toLowerCase(Locale.ROOT))
                        && command.hasPermission(invocation(source, alias, new String[0]))) {
                    aliases.add(alias);
                }
            }
            return aliases;
        }
        String alias = text.substring(0, space);
        String rest = text.substring(space + 1).stripLeading();
        // The last argument is kept even when empty, so "pm update " asks for the word after "update".
        String[] args = rest.isEmpty() ? new String[0] : rest.split(" +", -1);
        SimpleCommand command = find(alias);
        SimpleCommand.Invocation invocation = invocation(source, alias, args);
        if (command == null || !command.hasPermission(invocation)) {
            return Collections.emptyList();
        }
        return command.suggest(invocation);
    }

    private synchronized List<String> aliases() {
        return new ArrayList<>(byAlias.keySet());
    }

    private synchronized SimpleCommand find(String alias) {
        Command command = byAlias.get(alias.toLowerCase(Locale.ROOT));
        return command instanceof SimpleCommand ? (SimpleCommand) command : null;
    }

    private static SimpleCommand.Invocation invocation(CommandSource source, String alias, String[] args) {
        return new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String alias() {
                return alias;
            }

            @Override
            public String[] arguments() {
                return args.clone();
            }
        };
    }
}
