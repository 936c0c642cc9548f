/* Stand-in for the Bukkit API (not served by Maven Central): a jar that is no loadable plug-in. */
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {

    public InvalidPluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
