/*
 * Implements the platform adapter for a Velocity proxy by deriving the plugins, data and staging
 * folders from the injected data directory. It reports no native update folder and no game
 * version. It sends legacy-colored notices to online players holding the admin permission, and
 * logs through SLF4J with color codes removed.
 */
package de.garberel.plugmaster.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import de.garberel.plugmaster.core.platform.PlatformAdapter;
import de.garberel.plugmaster.core.platform.ServerType;
import de.garberel.plugmaster.core.util.Chat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;

/**
 * Velocity glue. The plugins folder is the parent of this plugin's data
 * directory; staged updates are parked below the data directory.
 */
public final class VelocityAdapter implements PlatformAdapter {

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataFolder;

    public VelocityAdapter(ProxyServer proxy, Logger logger, Path dataFolder) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataFolder = dataFolder;
    }

    @Override
    public ServerType serverType() {
        return ServerType.VELOCITY;
    }

    @Override
    public Path pluginsFolder() {
        // The parent of the absolute data directory is taken as the plugins folder; a root path
        // with no parent falls back to the data directory itself.
        Path parent = dataFolder.toAbsolutePath().getParent();
        return parent == null ? dataFolder : parent;
    }

    @Override
    public Path dataFolder() {
        return dataFolder;
    }

    @Override
    public Path stagingFolder() {
        return dataFolder().resolve("staged");
    }

    @Override
    public boolean hasNativeUpdateFolder() {
        return false; // Velocity has no native update folder
    }

    @Override
    public String gameVersion() {
        // Always null here, so no game version is reported for the proxy.
        return null;
    }

    @Override
    public void notifyAdmins(List<String> lines) {
        if (lines.isEmpty()) {
            return;
        }
        List<Player> online;
        try {
            // Copying into a new list means the loop walks a snapshot; any runtime failure while
            // fetching players silently drops the whole notice.
            online = new ArrayList<>(proxy.getAllPlayers());
        } catch (RuntimeException e) {
            return;
        }
        for (Player player : online) {
            // Only players with the admin permission, the same string the command requires,
            // receive every line.
            if (!player.hasPermission("plugmaster.update.admin")) {
                continue;
            }
            for (String line : lines) {
                player.sendMessage(color(line));
            }
        }
    }

    static Component color(String legacyMessage) {
        // Parses section-sign codes into an Adventure component, so "§cNo" becomes red text "No".
        return LegacyComponentSerializer.legacySection().deserialize(legacyMessage);
    }

    @Override
    public void info(String message) {
        logger.info(Chat.strip(message));
    }

    @Override
    public void warn(String message) {
        logger.warn(Chat.strip(message));
    }

    @Override
    public void error(String message, Throwable error) {
        logger.error(Chat.strip(message), error);
    }
}
