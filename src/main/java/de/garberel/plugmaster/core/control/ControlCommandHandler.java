/*
 * Parses /pm arguments into a subcommand and an optional target, calls the matching
 * PluginController method, and turns its ControlResult or PluginInfo into colored text lines sent
 * to the given consumer. handle sends each subcommand to its own private method. complete offers
 * tab completions from the same subcommand names and from the controller's plugin names or
 * loadable jar names. The only state is the controller passed in at construction, so every call
 * reads its current data and no call order is required.
 */
package de.garberel.plugmaster.core.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Handles the operator-facing control commands: {@code /pm} with the subcommands
 * list, info, enable, disable, load, unload and reload.
 *
 * <p>All output goes through the supplied {@link Consumer} so the implementation
 * stays independent of any platform's sender type.
 */
public final class ControlCommandHandler {

    /** Permission required to enable a plugin. */
    public static final String PERMISSION_ENABLE = "plugmaster.control.enable";

    /** Permission required to disable a plugin. */
    public static final String PERMISSION_DISABLE = "plugmaster.control.disable";

    /** Permission required to load a plugin jar. */
    public static final String PERMISSION_LOAD = "plugmaster.control.load";

    /** Permission required to unload a plugin. */
    public static final String PERMISSION_UNLOAD = "plugmaster.control.unload";

    /** Permission required to reload a plugin. */
    public static final String PERMISSION_RELOAD = "plugmaster.control.reload";

    /** Permission required to view plugin information. */
    public static final String PERMISSION_INFO = "plugmaster.control.info";

    /**
     * Fixed order of subcommands, used only to complete the first argument. handle matches the
     * same names in its own switch, so a new subcommand has to be added in both places.
     */
    private static final List<String> SUBCOMMANDS = Collections.unmodifiableList(Arrays.asList(
            "list", "info", "enable", "disable", "load", "unload", "reload"));

    private final PluginController controller;

    /**
     * The handler keeps this controller for its whole life, and every command and completion is
     * answered by calling it.
     */
    public ControlCommandHandler(PluginController controller) {
        this.controller = controller;
    }

    /**
     * Executes a control command. Issues no permission checks - the caller has to
     * guard on the {@code PERMISSION_} constants itself.
     *
     * @param args arguments after the root command ({@code /pm <args>})
     * @param out  line-by-line output (may contain {@code §} color codes)
     */
    public void handle(String[] args, Consumer<String> out) {
        if (args.length == 0) {
            printHelp(out);
            return;
        }

        // Locale.ROOT keeps lowercasing independent of the server's default locale, so 'LIST' and
        // 'List' both reach the list case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // All words after the subcommand form one target, so names with spaces survive: args
        // {enable, My, Plugin} give the target 'My Plugin'. With only the subcommand, the target
        // is null.
        String target = args.length > 1 ? joinFrom(args, 1) : null;

        switch (sub) {
            case "list":    handleList(out); break;
            case "info":    handleInfo(target, out); break;
            case "enable":  handleSimple(target, out, "/pm enable <plugin>", controller::enable); break;
            case "disable": handleSimple(target, out, "/pm disable <plugin>", controller::disable); break;
            case "load":    handleLoad(target, out); break;
            case "unload":  handleSimple(target, out, "/pm unload <plugin>", controller::unload); break;
            case "reload":  handleSimple(target, out, "/pm reload <plugin>", controller::reload); break;
            // An unknown subcommand shows the help text rather than an error.
            default:
                printHelp(out);
                break;
        }
    }

    // region Subcommands

    private void handleSimple(String target, Consumer<String> out, String usage, Function<String, ControlResult> action) {
        // Null covers a missing argument and empty covers a target that trimmed down to nothing,
        // so the action is never called without a name.
        if (target == null || target.isEmpty()) {
            out.accept("§cUsage: §f" + usage);
            return;
        }
        // The action is the controller method chosen in handle, so enable, disable, unload, reload
        // and load all share this reporting.
        ControlResult result = action.apply(target);
        if (result.success()) {
            out.accept("§a" + result.message());
            // the warning is optional - the command still reports success in green;
            // the warning goes on its own line in yellow
            if (result.warning() != null) {
                out.accept("§e" + result.warning());
            }
        } else {
            // A failed result shows only its message, in red; any warning on it is not printed.
            out.accept("§c" + result.message());
        }
    }

    private void handleLoad(String target, Consumer<String> out) {
        if (target == null || target.isEmpty()) {
            out.accept("§cUsage: §f/pm load <file.jar>");
            // Without a jar name, the usage line is followed by the jars that could be loaded, as
            // a hint for the operator.
            List<String> jars = controller.loadableJars();
            if (jars.isEmpty()) {
                out.accept("§7No loadable jar in the plugins folder - every jar there is already loaded.");
            } else {
                // Each name is white with gray separators: jars a.jar and b.jar give '§fa.jar§7,
                // §fb.jar' after the label.
                out.accept("§7Loadable: §f" + String.join("§7, §f", jars));
            }
        } else {
            handleSimple(target, out, "/pm load <file.jar>", controller::load);
        }
    }

    private void handleList(Consumer<String> out) {
        List<PluginInfo> plugins = controller.listPlugins();
        // The header shows the count before the names, e.g. '3 plugin(s)'.
        out.accept("§8§m----§r §b" + plugins.size() + " plugin(s) §8§m----");
        // one compact line instead of one line per plugin: green = enabled, red = disabled
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < plugins.size(); i++) {
            PluginInfo info = plugins.get(i);
            line.append(info.enabled() ? "§a" : "§c").append(info.name());
            // The separator goes only between entries: for A enabled and B disabled, the line
            // becomes '§aA§7, §cB'. An empty list still sends one empty line.
            if (i < plugins.size() - 1) {
                line.append("§7, ");
            }
        }
        out.accept(line.toString());
        out.accept("§7(§agreen §7= enabled, §cred §7= disabled)");
    }

    private void handleInfo(String target, Consumer<String> out) {
        if (target == null || target.isEmpty()) {
            out.accept("§cUsage: §f/pm info <plugin>");
            return;
        }
        // A null info means the controller does not have the plugin loaded.
        PluginInfo info = controller.info(target);
        if (info == null) {
            out.accept("§cPlugin '" + target + "' is not loaded.");
            return;
        }
        out.accept("§8§m----§r §b" + info.name() + " §7v" + info.version() + " §8§m----");
        out.accept("§7Status: " + (info.enabled() ? "§aenabled" : "§cdisabled"));
        // Optional fields are printed only when present, so the output length varies per plugin.
        // Authors, dependencies, soft dependencies and commands must be non-null lists, because
        // only their emptiness is checked.
        if (!info.authors().isEmpty()) {
            out.accept("§7Author(s): §f" + String.join(", ", info.authors()));
        }
        if (info.description() != null && !info.description().isEmpty()) {
            out.accept("§7Description: §f" + info.description());
        }
        if (info.website() != null && !info.website().isEmpty()) {
            out.accept("§7Website: §f" + info.website());
        }
        if (!info.dependencies().isEmpty()) {
            out.accept("§7Depends on: §f" + String.join(", ", info.dependencies()));
        }
        if (!info.softDependencies().isEmpty()) {
            out.accept("§7Optional: §f" + String.join(", ", info.softDependencies()));
        }
        if (!info.commands().isEmpty()) {
            out.accept("§7Commands: §f" + String.join(", ", info.commands()));
        }
    }

    private void printHelp(Consumer<String> out) {
        out.accept("§8§m----§r §bPlugMaster - control §8§m----");
        out.accept("§f/pm list §7- list every plugin with its status");
        out.accept("§f/pm info <plugin> §7- details about one plugin");
        out.accept("§f/pm enable <plugin> §7- enable a plugin");
        out.accept("§f/pm disable <plugin> §7- disable a plugin");
        out.accept("§f/pm load <file.jar> §7- load a jar from the plugins folder");
        out.accept("§f/pm unload <plugin> §7- remove a plugin from memory");
        out.accept("§f/pm reload <plugin> §7- unload and load a plugin again");
        out.accept("§7For updates: §f/pm update check|install|list|reload-config");
        out.accept("§7To install something new: §f/pm search <text> §7and §f/pm download <id> §8(off until enabled in config.yml)");
    }

    /**
     * Joins the arguments from start onward with single spaces and trims the result, so an empty
     * argument adds no extra space: {info, '', X} from 1 gives 'X'. A start at or past the end
     * returns an empty string.
     */
    private static String joinFrom(String[] args, int start) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < args.length; i++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(args[i]);
        }
        return sb.toString().trim();
    }

    // endregion

    // region Completion

    /**
     * Tab completion for {@code /pm <args>}.
     */
    public List<String> complete(String[] args) {
        // Zero or one argument means the subcommand itself is being typed: an empty prefix matches
        // every subcommand, and 're' yields only 'reload'.
        if (args.length <= 1) {
            return startingWith(SUBCOMMANDS, args.length == 0 ? "" : args[0]);
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // These subcommands take a loaded plugin name. Only the word right after the
            // subcommand is completed, even though handle accepts names of several words.
            if (sub.equals("info") || sub.equals("enable") || sub.equals("disable")
                    || sub.equals("unload") || sub.equals("reload")) {
                return startingWith(controller.pluginNames(), args[1]);
            }
            if (sub.equals("load")) {
                return startingWith(controller.loadableJars(), args[1]);
            }
        }
        // A third or later argument, or an unknown subcommand, gets no suggestions.
        return Collections.emptyList();
    }

    private static List<String> startingWith(List<String> options, String prefix) {
        // Matching ignores case, but matches keep the option's own casing and the input order: the
        // prefix 'AB' matches 'abc' and returns 'abc'.
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                matches.add(option);
            }
        }
        return matches;
    }

    // endregion
}
