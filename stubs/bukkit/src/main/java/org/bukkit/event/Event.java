/* Stand-in for the Bukkit API (not served by Maven Central): something that happened on the server. */
package org.bukkit.event;

public abstract class Event {
}
