/*
 * Boots the updater when the proxy initialises by building the Velocity adapter and
 * UpdaterService, applying any staged updates, starting the service and registering the plugmaster
 * command with its aliases. The service field stays null if construction fails, and every later
 * event handler checks it before doing anything. On shutdown, staged updates are applied again
 * before the service stops. Admins who log in get the service's join notice. The nested command
 * routes download subcommands to one handler and everything else to the shared update handler.
 */
package de.garberel.plugmaster.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import de.garberel.plugmaster.core.CommandHandler;
import de.garberel.plugmaster.core.DownloadCommandHandler;
import de.garberel.plugmaster.core.UpdaterService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.slf4j.Logger;

/** Velocity entry point, wired by the Velocity plugin api. */
public final class VelocityEntry {

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataFolder;

    /**
     * Set only by a successful initialise; null means startup failed or has not run.
     */
    private UpdaterService service;

    @Inject
    public VelocityEntry(ProxyServer proxy, Logger logger, @DataDirectory Path dataFolder) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataFolder = dataFolder;
    }

    private String ownVersion() {
        // Reads this plugin's version from its own descriptor by id, falling back to "unknown"
        // when the plugin or its version is absent.
        return proxy.getPluginManager().getPlugin("plugmaster")
                .flatMap(container -> container.getDescription().getVersion())
                .orElse("unknown");
    }

    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        VelocityAdapter adapter = new VelocityAdapter(proxy, logger, dataFolder);
        try {
            service = new UpdaterService(adapter, ownVersion());
        } catch (IOException e) {
            // Returning here leaves the command unregistered and the join notice inactive.
            logger.error("Startup failed: {}", e.getMessage());
            return;
        }
        // Staged updates are applied before start(); the returned count only feeds the log line
        // below.
        int caughtUp = service.installer().applyStaged();
        if (caughtUp > 0) {
            logger.info(caughtUp + " parked update(s) applied after the fact - they take effect with the next restart.");
        }
        service.start();

        CommandManager commands = proxy.getCommandManager();
        CommandMeta meta = commands.metaBuilder("plugmaster").aliases("pm", "pmupdate").build();
        commands.register(meta, new UpdaterCommand(service));
        logger.info("Ready on " + adapter.serverType().displayName() + ".");
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (service == null) {
            return;
        }
        // Applies updates staged during this run before the service shuts down, so they are in
        // place for the next start.
        service.installer().applyStaged();
        service.shutdown();
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        if (service == null) {
            return;
        }
        Player player = event.getPlayer();
        // Only admins, by the same permission the command requires, are shown the join notice.
        if (!player.hasPermission(UpdaterCommand.PERMISSION)) {
            return;
        }
        for (String line : service.joinNotice()) {
            player.sendMessage(VelocityAdapter.color(line));
        }
    }

    /** Velocity command over the shared {@link CommandHandler} and {@link DownloadCommandHandler}. */
    private static final class UpdaterCommand implements SimpleCommand {

        /**
         * Velocity checks this via hasPermission before running the command; download subcommands
         * additionally need DOWNLOAD_PERMISSION.
         */
        static final String PERMISSION = "plugmaster.update.admin";
        static final String DOWNLOAD_PERMISSION = "plugmaster.download";

        private final CommandHandler handler;
        private final DownloadCommandHandler downloads;

        UpdaterCommand(UpdaterService service) {
            this.handler = new CommandHandler(service);
            this.downloads = new DownloadCommandHandler(service);
        }

        @Override
        public void execute(Invocation invocation) {
            String[] args = invocation.arguments();
            Consumer<String> out = message -> invocation.source().sendMessage(VelocityAdapter.color(message));
            // Download subcommands are claimed first, judged by the first argument; all other
            // input passes through stripUpdatePrefix to the shared handler.
            if (args.length > 0 && DownloadCommandHandler.owns(args[0])) {
                if (!invocation.source().hasPermission(DOWNLOAD_PERMISSION)) {
                    out.accept("§cYou do not have permission for that.");
                    return;
                }
                downloads.handle(args, out);
                return;
            }
            handler.handle(CommandHandler.stripUpdatePrefix(args), out);
        }

        @Override
        public boolean hasPermission(Invocation invocation) {
            return invocation.source().hasPermission(PERMISSION);
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            String[] args = invocation.arguments();
            // Once a download subcommand is chosen and more arguments follow, no further
            // suggestions are offered.
            if (args.length >= 2 && DownloadCommandHandler.owns(args[0])) {
                return Collections.emptyList();
            }
            List<String> options = new ArrayList<>(handler.complete(CommandHandler.stripUpdatePrefix(args)));
            // The literal "update" is offered at the first position when it matches the typed
            // prefix, so "up" matches but "x" does not.
            if (args.length <= 1 && "update".startsWith((args.length == 0 ? "" : args[0]).toLowerCase(Locale.ROOT))) {
                options.add("update");
            }
            if (args.length <= 1 && invocation.source().hasPermission(DOWNLOAD_PERMISSION)) {
                String prefix = (args.length == 0 ? "" : args[0]).toLowerCase(Locale.ROOT);
                // Download subcommands are merged at the first position for permitted sources,
                // filtered by the typed prefix and skipping entries already listed.
                for (String option : downloads.complete(new String[0])) {
                    if (option.startsWith(prefix) && !options.contains(option)) {
                        options.add(option);
                    }
                }
            }
            return options;
        }
    }
}
