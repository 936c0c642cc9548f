/* Stand-in for the Bukkit API (not served by Maven Central): marks a class with event handlers. */
package org.bukkit.event;

public interface Listener {
}
