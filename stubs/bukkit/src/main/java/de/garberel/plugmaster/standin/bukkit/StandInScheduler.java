/*
 * Stand-in Bukkit server (no Bukkit server can be had here): the scheduler. Tasks run one after
 * another on the server thread; a tick is 50 ms.
 */
package de.garberel.plugmaster.standin.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks on one daemon thread after a wall-clock delay of ticks × 50 ms, not on server ticks.
 * Unlike Bukkit, which rejects a null plugin or one that is not enabled, this stub accepts any
 * owner unchecked.
 */
final class StandInScheduler implements BukkitScheduler {

    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread server = new Thread(runnable, "Server thread");
        server.setDaemon(true);
        return server;
    });
    private final List<Task> pending = new CopyOnWriteArrayList<>();

    private final class Task implements BukkitTask {
        private final Plugin owner;
        private volatile Future<?> future;
        private volatile boolean cancelled;

        Task(Plugin owner) {
            this.owner = owner;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public void cancel() {
            cancelled = true;
            pending.remove(this);
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        Task scheduled = new Task(plugin);
        pending.add(scheduled);
        scheduled.future = thread.schedule(() -> {
            pending.remove(scheduled);
            if (!scheduled.cancelled) {
                task.run();
            }
        }, Math.max(0, delayTicks) * 50, TimeUnit.MILLISECONDS);
        return scheduled;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : pending) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    @Override
    public List<BukkitTask> getPendingTasks() {
        return new ArrayList<>(pending);
    }

    void shutdown() {
        pending.clear();
        thread.shutdownNow();
    }
}
