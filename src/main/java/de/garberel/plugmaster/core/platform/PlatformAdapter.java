/*
 * Interface through which the core reaches the server: it asks for the platform type, game version
 * and folders, hands notification lines to online operators, and writes log messages. Each server
 * module supplies its own implementation.
 */
package de.garberel.plugmaster.core.platform;

import java.nio.file.Path;
import java.util.List;

/**
 * All platform-specific details as a small interface.
 *
 * <p>Plugin folder, data folder, folder for downloads, operator notification,
 * logger - everything platform-related flows through here so that {@code core}
 * does not depend on any server API directly.
 */
public interface PlatformAdapter {

    ServerType serverType();

    /** Where the plugin jars are located. */
    Path pluginsFolder();

    Path dataFolder();

    /**
     * The folder downloads get staged in, as resolved by the platform adapter.
     */
    Path stagingFolder();

    /**
     * True if the staging folder is a native, server-managed "apply on restart"
     * folder; false for a PlugMaster-owned folder on servers without a native
     * equivalent.
     */
    boolean hasNativeUpdateFolder();

    /** The running game version, for example {@code 1.20.4}. */
    String gameVersion();

    /** Sends the lines of a notification to all currently online operators. */
    void notifyAdmins(List<String> messages);

    /**
     * Logging entry points; error also carries the Throwable behind the problem.
     */
    void info(String message);

    void warn(String message);

    void error(String message, Throwable cause);
}
