/*
 * Bukkit plugin entry point that wires the core updater into the server lifecycle. onEnable builds
 * the platform adapter and the UpdaterService. If that constructor throws IOException, the plugin
 * disables itself and every other field stays null. Otherwise it creates the three command
 * handlers, registers the join listener, starts the service and then starts bStats metrics with
 * charts read from the live config. onCommand and onTabComplete route on the first argument to the
 * update, download or control handler, checking a permission for each. The join listener and the
 * command methods check for null fields so that a failed startup degrades into messages instead of
 * exceptions.
 */
package de.garberel.plugmaster.bukkit;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import de.garberel.plugmaster.core.CommandHandler;
import de.garberel.plugmaster.core.DownloadCommandHandler;
import de.garberel.plugmaster.core.UpdaterConfig;
import de.garberel.plugmaster.core.UpdaterService;
import de.garberel.plugmaster.core.control.ControlCommandHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Bukkit-family entry point. It owns nothing but lifecycle wiring: the
 * core {@link UpdaterService} does the work, the three command front-ends
 * handle their subcommands, and permissions are checked here.
 * {@link #onDisable()} shuts metrics and the updater down.
 */
public final class BukkitEntry extends JavaPlugin implements Listener {

    /** PlugMaster's plugin id on bstats.org. */
    private static final int BSTATS_PLUGIN_ID = 33677;

    /**
     * Stays null when construction fails in onEnable. The join handler and onDisable check for
     * that.
     */
    private UpdaterService updaterService;
    private CommandHandler updateCommands;
    private ControlCommandHandler controlCommands;
    private DownloadCommandHandler downloadCommands;
    /**
     * Null if metrics never started or failed to start. onDisable checks before shutting it down.
     */
    private Metrics metrics;

    @Override
    public void onEnable() {
        BukkitAdapter adapter = new BukkitAdapter(this);
        try {
            // The version passed in is the one declared in the plugin description.
            this.updaterService = new UpdaterService(adapter, getDescription().getVersion());
        }
        catch (IOException e) {
            getLogger().severe("Startup failed: " + e.getMessage());
            // Disabling here leads Bukkit to call onDisable, which finds both metrics and
            // updaterService null and does nothing.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        this.updateCommands = new CommandHandler(this.updaterService);
        this.controlCommands = new ControlCommandHandler(new BukkitPluginController(this));
        this.downloadCommands = new DownloadCommandHandler(this.updaterService);
        getServer().getPluginManager().registerEvents(this, this);
        this.updaterService.start();
        startMetrics();
        // getFileName gives only the last path segment, for example "update" for plugins/update.
        getLogger().info("Ready on " + adapter.serverType().displayName()
                + " - parked updates go to " + adapter.stagingFolder().getFileName() + "/");
    }

    @Override
    public void onDisable() {
        if (this.metrics != null) {
            this.metrics.shutdown();
        }
        if (this.updaterService != null) {
            this.updaterService.shutdown();
        }
    }

    private void startMetrics() {
        try {
            this.metrics = new Metrics(this, BSTATS_PLUGIN_ID);
            // Each chart supplier calls config() when metrics asks for a value, rather than
            // capturing the configuration once at startup.
            this.metrics.addCustomChart(new SimplePie("server_software",
                    () -> this.updaterService == null ? "unknown" : serverSoftware()));
            this.metrics.addCustomChart(new SimplePie("auto_download",
                    () -> switchLabel(config().autoDownload)));
            this.metrics.addCustomChart(new SimplePie("ingame_downloader",
                    () -> switchLabel(config().downloaderEnabled)));
            this.metrics.addCustomChart(new SimplePie("release_channel",
                    () -> channelLabel(config())));
            this.metrics.addCustomChart(new SimplePie("update_sources",
                    () -> sourcesLabel(config())));
        }
        catch (RuntimeException | LinkageError e) {
            // Metrics must never keep this plugin from starting.
            getLogger().warning("Metrics could not be started: " + e);
        }
    }

    private UpdaterConfig config() {
        // Assumes updaterService is set. It is only reached from chart suppliers registered after
        // the service was created.
        return this.updaterService.config();
    }

    private String serverSoftware() {
        return new BukkitAdapter(this).serverType().displayName();
    }

    private static String switchLabel(boolean on) {
        return on ? "enabled" : "disabled";
    }

    private static String channelLabel(UpdaterConfig config) {
        // The most permissive allowed channel wins. For example, {"release","beta"} reports
        // "beta", and any set without alpha or beta reports "release".
        if (config.allowedChannels.contains("alpha")) {
            return "alpha";
        }
        if (config.allowedChannels.contains("beta")) {
            return "beta";
        }
        return "release";
    }

    private static String sourcesLabel(UpdaterConfig config) {
        // With both sources enabled the label is "Modrinth + Hangar". With neither enabled it is
        // "none".
        if (config.modrinthEnabled && config.hangarEnabled) {
            return "Modrinth + Hangar";
        }
        if (config.modrinthEnabled) {
            return "Modrinth only";
        }
        if (config.hangarEnabled) {
            return "Hangar only";
        }
        return "none";
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (this.updaterService == null) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission("plugmaster.update.admin")) {
            return;
        }
        // Only players holding plugmaster.update.admin get the service's join notice lines, in
        // order.
        for (String line : this.updaterService.joinNotice()) {
            player.sendMessage(line);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // These are null only when onEnable aborted. Returning true keeps Bukkit from printing the
        // command's usage text.
        if (this.updateCommands == null || this.controlCommands == null || this.downloadCommands == null) {
            sender.sendMessage("§cPlugMaster did not start up correctly.");
            return true;
        }

        // Routing order is "update" first, then any name the download handler owns. Everything
        // else, including no arguments at all, goes to the control handler.
        if (args.length > 0 && args[0].equalsIgnoreCase("update")) {
            if (!sender.hasPermission("plugmaster.update.admin")) {
                sender.sendMessage("§cYou do not have permission for that.");
                return true;
            }
            // The leading "update" is dropped, so ["update","x"] reaches the handler as ["x"].
            this.updateCommands.handle(shift(args), sender::sendMessage);
        }
        else if (args.length > 0 && DownloadCommandHandler.owns(args[0])) {
            if (!sender.hasPermission("plugmaster.download")) {
                sender.sendMessage("§cYou do not have permission for that.");
                return true;
            }
            // The download handler receives the full argument array, including its own subcommand
            // name.
            this.downloadCommands.handle(args, sender::sendMessage);
        }
        else {
            if (!hasControlPermission(sender, args)) {
                sender.sendMessage("§cYou do not have permission for that.");
                return true;
            }
            this.controlCommands.handle(args, sender::sendMessage);
        }
        return true;
    }

    /** Operators may run everything; everyone else needs the subcommand's own permission. */
    private boolean hasControlPermission(CommandSender sender, String[] args) {
        // Operators skip every control check. Other senders are matched on the first argument, and
        // an empty or unrecognised subcommand needs plugmaster.control.info.
        if (sender.isOp()) {
            return true;
        }
        if (args.length == 0) {
            return sender.hasPermission("plugmaster.control.info");
        }
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "enable":
                return sender.hasPermission("plugmaster.control.enable");
            case "disable":
                return sender.hasPermission("plugmaster.control.disable");
            case "load":
                return sender.hasPermission("plugmaster.control.load");
            case "unload":
                return sender.hasPermission("plugmaster.control.unload");
            case "reload":
                return sender.hasPermission("plugmaster.control.reload");
            default:
                return sender.hasPermission("plugmaster.control.info");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (this.updateCommands == null || this.controlCommands == null || this.downloadCommands == null) {
            return Collections.emptyList();
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("update")) {
            if (!sender.hasPermission("plugmaster.update.admin")) {
                return Collections.emptyList();
            }
            return this.updateCommands.complete(shift(args));
        }
        // Once a download subcommand has its first argument, nothing more is suggested. A lone
        // download subcommand word falls through to the first-word list below.
        if (args.length >= 2 && DownloadCommandHandler.owns(args[0])) {
            return Collections.emptyList(); // no completion past the download subcommand
        }
        // For the first word, suggestions from all three front-ends are merged and filtered by
        // what was typed. "update" is always offered, but download names appear only with
        // plugmaster.download.
        if (args.length <= 1) {
            List<String> options = new ArrayList<>();
            options.add("update");
            if (sender.hasPermission("plugmaster.download")) {
                // An empty argument array asks the download handler for its subcommand names only.
                options.addAll(this.downloadCommands.complete(new String[0])); // subcommands only
            }
            options.addAll(this.controlCommands.complete(args));
            return filterPrefix(options, args.length == 0 ? "" : args[0]);
        }
        // Beyond the first word, all remaining completion is left to the control handler.
        return this.controlCommands.complete(args);
    }

    private static List<String> filterPrefix(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            // Matching ignores case, and an option already collected with the same exact spelling
            // is skipped, so duplicates across handlers appear once, in first-seen order.
            if (option.toLowerCase(Locale.ROOT).startsWith(lower) && !matches.contains(option)) {
                matches.add(option);
            }
        }
        return matches;
    }

    /** The update subcommand sees only its own arguments. */
    private static String[] shift(String[] args) {
        // Requires at least one argument: an empty array would make the length -1 and throw. Both
        // callers only shift after matching args[0].
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        return rest;
    }

}
