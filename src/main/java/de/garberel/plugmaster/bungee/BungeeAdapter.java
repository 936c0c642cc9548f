/*
 * Supplies the proxy side of the platform services that the shared updater core calls: folder
 * locations, server type, admin notices and logging. The server type is fixed once in the
 * constructor by probing for a class. Every folder is derived from the plugin's data folder, so
 * the plugins and staging paths follow wherever the proxy puts that folder. Log methods pass text
 * through Chat.strip before the plugin logger, while admin notices send each line unchanged as
 * chat components.
 */
package de.garberel.plugmaster.bungee;

import de.garberel.plugmaster.core.platform.PlatformAdapter;
import de.garberel.plugmaster.core.platform.ServerType;
import de.garberel.plugmaster.core.util.Chat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

/**
 * Platform services for BungeeCord and Waterfall.
 *
 * <p>The adapter decides at runtime whether it runs on Waterfall or on plain
 * BungeeCord, by looking for a Waterfall-only class.
 *
 * <p>Downloads are parked in a staging folder inside the data folder and
 * moved into the plugins folder by {@code applyStaged()}.
 */
public final class BungeeAdapter implements PlatformAdapter {

    private final Plugin plugin;
    private final ServerType serverType;

    public BungeeAdapter(Plugin plugin) {
        this.plugin = plugin;
        // The presence of that one class alone selects WATERFALL; every other proxy falls back to
        // BUNGEECORD.
        this.serverType = hasClass("io.github.waterfallmc.waterfall.conf.WaterfallConfiguration")
                ? ServerType.WATERFALL : ServerType.BUNGEECORD;
    }

    /**
     * Class.forName also initialises the class it finds, and only ClassNotFoundException is
     * caught, so any other loading error propagates out of the constructor.
     */
    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public ServerType serverType() {
        return serverType;
    }

    @Override
    public Path pluginsFolder() {
        // The data folder lies inside the plugins folder - one level up is the plugins folder.
        return plugin.getDataFolder().getParentFile().toPath();
    }

    @Override
    public Path dataFolder() {
        return plugin.getDataFolder().toPath();
    }

    @Override
    public Path stagingFolder() {
        // Inside our own data folder, so a downloaded jar never sits loose in
        // plugins/ - applyStaged() moves it in.
        return dataFolder().resolve("staged");
    }

    @Override
    public boolean hasNativeUpdateFolder() {
        return false;
    }

    @Override
    public String gameVersion() {
        // A proxy does not have a Minecraft version of its own.
        return null;
    }

    @Override
    public void notifyAdmins(List<String> lines) {
        if (lines.isEmpty()) {
            return;
        }
        // Snapshot of the players online right now.
        List<ProxiedPlayer> online;
        try {
            // The collection is copied first so the loop runs over a fixed list even if players
            // join or leave while messages go out; any runtime failure while fetching it ends the
            // notice without output.
            online = new ArrayList<>(plugin.getProxy().getPlayers());
        } catch (RuntimeException e) {
            return; // no player list available
        }
        for (ProxiedPlayer player : online) {
            // Only holders of the admin permission receive the lines, each sent as its own chat
            // message in list order.
            if (!player.hasPermission("plugmaster.update.admin")) {
                continue;
            }
            for (String line : lines) {
                player.sendMessage(TextComponent.fromLegacyText(line));
            }
        }
    }

    @Override
    public void info(String message) {
        plugin.getLogger().info(Chat.strip(message));
    }

    @Override
    public void warn(String message) {
        plugin.getLogger().warning(Chat.strip(message));
    }

    @Override
    public void error(String message, Throwable error) {
        plugin.getLogger().log(Level.SEVERE, Chat.strip(message), error);
    }
}
