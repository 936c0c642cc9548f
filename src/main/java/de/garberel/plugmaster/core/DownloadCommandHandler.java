/*
 * Parses the search and download subcommands and passes the joined argument text to the service's
 * asynchronous search or download, reporting through the supplied output consumer. Routing via
 * owns() and the permission check are left to the caller. handle() itself only checks the
 * downloader switch, read from service.config() on every call. Tab completion offers the two
 * subcommand words by prefix.
 */
package de.garberel.plugmaster.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Input for the in-game downloader: {@code /pm search <text>} and
 * {@code /pm download <id>}.
 *
 * <p>Kept separate from {@link CommandHandler}, with its own permission, and
 * only active when {@code downloader.enabled} is set in the config.
 */
public final class DownloadCommandHandler {

    /** Permission for the downloader - independent of the update permission. */
    public static final String PERMISSION = "plugmaster.download";

    /**
     * Lower-case word list shared by owns() and complete(); it is unmodifiable, so neither of them
     * can alter it.
     */
    private static final List<String> SUBCOMMANDS =
            Collections.unmodifiableList(Arrays.asList("search", "download"));

    private final UpdaterService service;

    public DownloadCommandHandler(UpdaterService service) {
        this.service = service;
    }

    /** Whether the first argument belongs to this handler at all. */
    public static boolean owns(String subcommand) {
        // Null-safe and case-insensitive: 'Search' and 'DOWNLOAD' are owned, while 'update' and
        // null are not.
        return subcommand != null
                && SUBCOMMANDS.contains(subcommand.toLowerCase(Locale.ROOT));
    }

    public void handle(String[] args, Consumer<String> out) {
        if (!service.config().downloaderEnabled) {
            out.accept("\u00a7cThe in-game downloader is switched off.");
            out.accept("\u00a77Set \u00a7fdownloader.enabled \u00a77to true in config.yml "
                    + "and run \u00a7f/pm update reload-config\u00a77.");
            return;
        }

        // args[0] is the subcommand and the rest is joined back into one string, so a search term
        // of several words keeps its spaces; e.g. ['search','world','edit'] gives sub 'search' and
        // target 'world edit'.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        String target = joinFrom(args, 1);

        switch (sub) {
            case "search":
                // A bare subcommand with no text after it only prints the usage, and no service
                // call is made.
                if (target.isEmpty()) {
                    out.accept("\u00a7cUsage: \u00a7f/pm search <text>");
                    return;
                }
                service.searchAsync(target, out);
                break;

            case "download":
                if (target.isEmpty()) {
                    out.accept("\u00a7cUsage: \u00a7f/pm download <id>");
                    out.accept("\u00a77The id is the short name \u00a7f/pm search \u00a77prints in brackets.");
                    return;
                }
                service.downloadAsync(target, out);
                break;

            default:
                // Unknown subcommands are ignored.
        }
    }

    private static String joinFrom(String[] args, int start) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(args[i]);
        }
        // Words are joined with single spaces; a start index past the end yields an empty string,
        // which the callers treat as a missing target.
        return sb.toString().trim();
    }

    /** Tab completion for the first argument after {@code plugmaster}. */
    public List<String> complete(String[] args) {
        // Only the first word is completed; once a second word is being typed the list is empty.
        if (args.length <= 1) {
            String prefix = (args.length == 0 ? "" : args[0]).toLowerCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            for (String option : SUBCOMMANDS) {
                if (option.startsWith(prefix)) {
                    matches.add(option);
                }
            }
            return matches;
        }
        return Collections.emptyList();
    }
}
