// Stand-in server part (no registry serves Bukkit here): Bukkit's and Folia's schedulers on one tick counter; nothing runs on its own.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler {
    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    /** Folia's view of a task. */
    private static final class FoliaTask implements ScheduledTask {
        private Task task;

        @Override
        public CancelledState cancel() {
            // A one-shot task that has run is marked cancelled, so this gives CANCELLED_ALREADY
            // where Folia gives ALREADY_EXECUTED.
            if (task.cancelled) {
                return CancelledState.CANCELLED_ALREADY;
            }
            task.cancel();
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    private synchronized Task schedule(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period repeats every tick here; in Bukkit a period below zero makes the task
        // run once, and only a zero period becomes one.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        FoliaTask folia = new FoliaTask();
        // Folia throws IllegalArgumentException for an initial delay or period below one; here
        // both are raised to one instead.
        folia.task = schedule(plugin, () -> task.accept(folia), initialDelayTicks, Math.max(1, periodTicks));
        return folia;
    }

    /** Folia's per-entity scheduler for an entity that is there while {@code alive} says so. */
    EntityScheduler entity(BooleanSupplier alive) {
        return (plugin, task, retired) -> {
            if (!alive.getAsBoolean()) {
                return null;
            }
            FoliaTask folia = new FoliaTask();
            folia.task = schedule(plugin, () -> {
                if (alive.getAsBoolean()) {
                    task.accept(folia);
                } else if (retired != null) {
                    retired.run();
                }
            }, 1, 0);
            return folia;
        };
    }

    void cancelTasks(Plugin plugin) {
        synchronized (this) {
            tasks.stream().filter(t -> t.plugin == plugin).forEach(Task::cancel);
        }
    }

    /** One tick: runs every task now due, oldest due first; a task that throws is logged. */
    void tick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.cancelled);
            due = tasks.stream().filter(t -> t.due <= tick).sorted(Comparator.comparingLong(t -> t.due)).toList();
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.period > 0) {
                task.due += task.period;
            } else {
                task.cancelled = true;
            }
            try {
                task.body.run();
            } catch (Throwable e) {
                task.plugin.getLogger().log(Level.WARNING, "Plugin " + task.plugin.getName() + " generated an exception while executing a task", e);
            }
        }
    }
}
