/*
 * Decides once, when the class loads, between Folia's schedulers and the classic Bukkit scheduler
 * by checking for a class only Folia has. Timers and per-player tasks are routed to whichever is
 * present. Timers are wrapped as a Task, so callers cancel them the same way on either platform.
 */
package net.beltaza.sell.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Tasks that run on Paper and on Folia alike.
 */
public final class Scheduler {

    /** A repeating task that can be stopped. */
    public interface Task {
        void cancel();
    }

    /**
     * Probed once; the answer does not change for as long as the server runs.
     */
    private static final boolean FOLIA = erkenneFolia();

    private Scheduler() {}

    private static boolean erkenneFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the server runs Folia's regions. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the task after {@code delay} ticks, then every {@code period} ticks. */
    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        if (FOLIA) {
            // Folia refuses a delay or period below one tick.
            return Bukkit.getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, t -> task.run(), Math.max(1, delay), Math.max(1, period))::cancel;
        }
        // Without Folia, the delay and period go through unchanged to the main-thread timer.
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
    }

    /** Runs the task on the player's next tick, on the thread that owns the player. */
    public static void atEntity(Plugin plugin, Player player, Runnable task) {
        if (FOLIA) {
            // A player who left before then is retired; nothing runs.
            player.getScheduler().run(plugin, t -> task.run(), null);
            return;
        }
        // Without Folia, the task runs on the main thread at the next tick.
        Bukkit.getScheduler().runTask(plugin, task);
    }
}
