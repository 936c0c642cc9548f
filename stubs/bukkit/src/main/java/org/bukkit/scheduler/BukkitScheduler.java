/* Stand-in for the Bukkit API (not served by Maven Central): runs plug-in tasks on the server. */
package org.bukkit.scheduler;

import java.util.List;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);

    void cancelTasks(Plugin plugin);

    List<BukkitTask> getPendingTasks();
}
