/*
 * Parses the /pm update subcommands and hands each to one asynchronous UpdaterService call that
 * reports through the given output consumer. Permission checks are left to the caller, as with the
 * other front-ends. stripUpdatePrefix lets the proxies accept both "/pm check" and
 * "/pm update check".
 */
package de.garberel.plugmaster.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The {@code /pm update} front-end: check, install, list, reload-config and rollback.
 */
public final class CommandHandler {

    private static final List<String> SUBCOMMANDS = Collections.unmodifiableList(Arrays.asList(
            "check", "install", "list", "reload-config", "rollback"));

    private final UpdaterService service;

    public CommandHandler(UpdaterService service) {
        this.service = service;
    }

    /** Drops a leading {@code update} word, so both spellings reach the same subcommand. */
    public static String[] stripUpdatePrefix(String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("update")) {
            return Arrays.copyOfRange(args, 1, args.length);
        }
        return args;
    }

    /**
     * @param args the arguments after {@code update}
     * @param out  line-by-line output (may contain {@code §} color codes)
     */
    public void handle(String[] args, Consumer<String> out) {
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        String target = joinFrom(args, 1);
        switch (sub) {
            case "check":
                service.checkAsync(out);
                break;
            case "install":
                service.updateAsync(target.isEmpty() ? null : target, out);
                break;
            case "list":
                service.listAsync(out);
                break;
            case "reload-config":
                service.reloadAsync(out);
                break;
            case "rollback":
                if (target.isEmpty()) {
                    out.accept("§cUsage: §f/pm update rollback <plugin>");
                    return;
                }
                service.rollbackAsync(target, out);
                break;
            default:
                printUsage(out);
        }
    }

    private static void printUsage(Consumer<String> out) {
        out.accept("§8§m----§r §bPlugMaster - updates §8§m----");
        out.accept("§f/pm update check §7- look for updates");
        out.accept("§f/pm update install [plugin] §7- download updates and park them for the next start");
        out.accept("§f/pm update list §7- plugins that could not be matched");
        out.accept("§f/pm update rollback <plugin> §7- park the previous jar again");
        out.accept("§f/pm update reload-config §7- read config.yml again");
    }

    private static String joinFrom(String[] args, int start) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(args[i]);
        }
        return sb.toString().trim();
    }

    /** Tab completion for the arguments after {@code update}. */
    public List<String> complete(String[] args) {
        if (args.length <= 1) {
            return startingWith(SUBCOMMANDS, args.length == 0 ? "" : args[0]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("install")) {
            return startingWith(service.pendingPluginNames(), args[1]);
        }
        return Collections.emptyList();
    }

    private static List<String> startingWith(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
