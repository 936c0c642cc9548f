/* Stand-in for the Bukkit API (not served by Maven Central): a plugin.yml that cannot be used. */
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {

    public InvalidDescriptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
