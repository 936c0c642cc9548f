/*
 * Implements the core platform adapter for Bukkit-family servers. The server flavour is detected
 * once, in the constructor, by probing for marker classes. The plugins, data and staging folders
 * are all derived from the plugin's data folder and the server's update-folder settings. The game
 * version is cut out of the Bukkit version string, and log output and admin notices go through the
 * plugin logger and the online player list, with log text passed through Chat.strip first.
 */
package de.garberel.plugmaster.bukkit;

import de.garberel.plugmaster.core.platform.PlatformAdapter;
import de.garberel.plugmaster.core.platform.ServerType;
import de.garberel.plugmaster.core.util.Chat;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit, Spigot, Paper, Purpur, and Folia. The staging folder comes from
 * {@link Bukkit#getUpdateFolderFile()}, falling back to
 * {@link Bukkit#getUpdateFolder()} and finally to {@code plugins/update}.
 */
public final class BukkitAdapter implements PlatformAdapter {

    private final JavaPlugin plugin;
    private final ServerType serverType;

    public BukkitAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
        // Detection runs only here, so serverType() returns this cached value without probing
        // classes again.
        this.serverType = detect();
    }

    /** Config classes only exist where a platform is genuinely present. */
    private static ServerType detect() {
        // Checks run from most specific to least specific, and the first match wins. A server that
        // carries several of these marker classes therefore reports the earliest one in this
        // chain, and BUKKIT is returned only when none is found.
        if (hasClass("io.papermc.paper.threadedregions.RegionizedServer")) {
            return ServerType.FOLIA;
        }
        if (hasClass("org.purpurmc.purpur.PurpurConfig")) {
            return ServerType.PURPUR;
        }
        // Either the older or the newer Paper configuration class counts as Paper.
        if (hasClass("com.destroystokyo.paper.PaperConfig") || hasClass("io.papermc.paper.configuration.Configuration")) {
            return ServerType.PAPER;
        }
        if (hasClass("org.spigotmc.SpigotConfig")) {
            return ServerType.SPIGOT;
        }
        return ServerType.BUKKIT;
    }

    private static boolean hasClass(String name) {
        try {
            // Class.forName with one argument also initializes the class if it is found. Only
            // ClassNotFoundException is turned into false.
            Class.forName(name);
            return true;
        }
        catch (ClassNotFoundException absent) {
            return false;
        }
    }

    @Override
    public ServerType serverType() {
        return this.serverType;
    }

    @Override
    public Path pluginsFolder() {
        // The data folder sits directly inside the plugins folder, so its parent is the plugins
        // folder itself.
        return plugin.getDataFolder().getParentFile().toPath();
    }

    @Override
    public Path dataFolder() {
        return plugin.getDataFolder().toPath();
    }

    @Override
    public Path stagingFolder() {
        Path plugins = pluginsFolder();
        Path folder = null;
        // The server's resolved update folder wins. The configured name is consulted only when
        // that returns null.
        File updateFolder = Bukkit.getUpdateFolderFile();
        if (updateFolder != null) {
            folder = updateFolder.toPath();
        }
        else {
            // Fall back to the configured folder name, resolved inside the plugins folder.
            String name = Bukkit.getUpdateFolder();
            if (name != null && !name.isEmpty()) {
                folder = plugins.resolve(name);
            }
        }
        // A candidate that resolves to the plugins folder is rejected. For example, an update
        // folder equal to plugins/ falls through to plugins/update.
        if (folder != null && !sameFolder(folder, plugins)) {
            return folder;
        }
        // Never stage straight into the plugins folder itself.
        return plugins.resolve("update");
    }

    private static boolean sameFolder(Path a, Path b) {
        // Paths are compared after making them absolute and normalizing them, so plugins/./
        // matches plugins. Symbolic links are not resolved.
        return a.toAbsolutePath().normalize().equals(b.toAbsolutePath().normalize());
    }

    @Override
    public boolean hasNativeUpdateFolder() {
        return true;
    }

    @Override
    public String gameVersion() {
        String bukkitVersion = Bukkit.getBukkitVersion(); // e.g. 1.21.10-R0.1-SNAPSHOT
        if (bukkitVersion == null || bukkitVersion.isEmpty()) {
            return null;
        }
        // For "1.21.10-R0.1-SNAPSHOT" the first dash is at index 7, which yields "1.21.10". A
        // string with no dash (-1) or a leading dash (0) is returned whole.
        int dash = bukkitVersion.indexOf('-');
        return dash > 0 ? bukkitVersion.substring(0, dash) : bukkitVersion;
    }

    @Override
    public void notifyAdmins(List<String> lines) {
        // With nothing to send, the method returns before touching the server at all.
        if (lines.isEmpty()) {
            return;
        }
        List<Player> online;
        try {
            // Online players are copied into a new list before iterating. Any RuntimeException
            // raised while reading them silently drops the whole notice.
            online = new ArrayList<>(Bukkit.getOnlinePlayers());
        }
        catch (RuntimeException e) {
            return;
        }
        for (Player player : online) {
            // Only holders of plugmaster.update.admin receive the lines, each in the given order.
            if (!player.hasPermission("plugmaster.update.admin")) {
                continue;
            }
            for (String line : lines) {
                player.sendMessage(line);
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
