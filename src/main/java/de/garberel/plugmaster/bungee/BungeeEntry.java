/*
 * Wires the updater into the proxy lifecycle. onEnable builds the adapter and UpdaterService,
 * moves any jars still parked in the staging folder, starts the service, and then registers the
 * command and the join listener. The service field stays null when construction fails, and
 * onDisable and the login handler check for that before touching it. Parked jars are applied
 * twice, once at startup and once at shutdown. The nested command routes input either to the
 * downloader handler or to the update handler, and merges the tab completions of both.
 */
package de.garberel.plugmaster.bungee;

import de.garberel.plugmaster.core.CommandHandler;
import de.garberel.plugmaster.core.DownloadCommandHandler;
import de.garberel.plugmaster.core.UpdaterService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;
import net.md_5.bungee.event.EventHandler;

/**
 * Entry point for a proxy (BungeeCord/Waterfall).
 *
 * <p>Parked updates are applied at startup and again at shutdown; admins get
 * a notice after joining.
 */
public final class BungeeEntry extends Plugin implements Listener {

    private UpdaterService service;

    @Override
    public void onEnable() {
        BungeeAdapter adapter = new BungeeAdapter(this);
        try {
            // If the constructor throws, service stays null and the early return skips the
            // catch-up apply, start(), and command and listener registration, so the plugin stays
            // loaded but does nothing.
            service = new UpdaterService(adapter, getDescription().getVersion());
        } catch (IOException e) {
            getLogger().severe("Startup failed: " + e.getMessage());
            return;
        }

        // Apply files still parked from the last run.
        int caughtUp = service.installer().applyStaged();
        // applyStaged returns how many jars it moved; zero means nothing was parked or every move
        // failed, and in that case no line is logged.
        if (caughtUp > 0) {
            getLogger().info(caughtUp + " parked update(s) applied after the fact - "
                    + "they take effect with the next restart.");
        }

        service.start();
        getProxy().getPluginManager().registerCommand(this,
                new UpdaterCommand(new CommandHandler(service),
                        new DownloadCommandHandler(service)));
        getProxy().getPluginManager().registerListener(this, this);
        getLogger().info("Ready on " + adapter.serverType().displayName() + ".");
    }

    @Override
    public void onDisable() {
        // Null when onEnable could not build the service, so there is nothing to apply or shut
        // down.
        if (service == null) {
            return;
        }
        // Apply parked updates before the proxy closes - the next start loads them.
        service.installer().applyStaged();
        service.shutdown();
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        if (service == null) {
            return;
        }
        ProxiedPlayer player = event.getPlayer();
        // Only players with the admin permission get the join notice, one chat message per line
        // the service returns.
        if (!player.hasPermission("plugmaster.update.admin")) {
            return;
        }
        for (String line : service.joinNotice()) {
            player.sendMessage(TextComponent.fromLegacyText(line));
        }
    }

    /** {@code /plugmaster update ...} command. */
    private static final class UpdaterCommand extends Command implements TabExecutor {

        private final CommandHandler handler;
        private final DownloadCommandHandler downloads;

        UpdaterCommand(CommandHandler handler, DownloadCommandHandler downloads) {
            // Label plugmaster with aliases pm and pmupdate, guarded by the admin permission, so
            // the download branch in execute needs the download permission in addition to that
            // one.
            super("plugmaster", "plugmaster.update.admin", "pm", "pmupdate");
            this.handler = handler;
            this.downloads = downloads;
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // Every reply goes through this consumer, so both handlers can answer the sender
            // without any proxy types.
            Consumer<String> out = message ->
                    sender.sendMessage(TextComponent.fromLegacyText(message));
            // Search and download go to their own handler; everything else is
            // the update work handled by CommandHandler.
            if (args.length > 0 && DownloadCommandHandler.owns(args[0])) {
                // owns() matches the first word case-insensitively; a sender who has the command
                // but lacks the download permission gets a refusal and nothing runs.
                if (!sender.hasPermission(DownloadCommandHandler.PERMISSION)) {
                    out.accept("\u00a7cYou do not have permission for that.");
                    return;
                }
                downloads.handle(args, out);
                return;
            }
            // Everything the downloader does not own goes to CommandHandler after
            // stripUpdatePrefix, including an empty argument list.
            handler.handle(CommandHandler.stripUpdatePrefix(args), out);
        }

        @Override
        public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
            if (!sender.hasPermission("plugmaster.update.admin")) {
                return Collections.emptyList();
            }
            // A search term is free text - completing it helps nobody.
            if (args.length >= 2 && DownloadCommandHandler.owns(args[0])) {
                return Collections.emptyList();
            }
            // Suggest subcommands as long as the first word is being typed.
            List<String> options = new ArrayList<>(
                    handler.complete(CommandHandler.stripUpdatePrefix(args)));
            // While at most one word is typed, update is offered when it starts with that word: an
            // empty word or 'Up' matches, 'x' does not.
            if (args.length <= 1
                    && "update".startsWith(
                    (args.length == 0 ? "" : args[0]).toLowerCase(Locale.ROOT))) {
                options.add("update");
            }
            // complete() with no arguments returns both search and download; they are filtered
            // here by the same lower-cased prefix and skipped if already present, so no option
            // appears twice.
            if (args.length <= 1 && sender.hasPermission(DownloadCommandHandler.PERMISSION)) {
                String prefix = (args.length == 0 ? "" : args[0]).toLowerCase(Locale.ROOT);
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
