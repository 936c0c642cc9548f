/* Stand-in for the Bukkit API (not served by Maven Central): a scheduled task. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {

    Plugin getOwner();

    void cancel();

    boolean isCancelled();
}
