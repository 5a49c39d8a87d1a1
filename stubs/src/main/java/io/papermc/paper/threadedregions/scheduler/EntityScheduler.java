// Stand-in for Paper's EntityScheduler (no registry serves Paper here): only what the lib's Folia path calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Runs next tick, or runs retired instead if the entity is gone by then; null when it is gone already. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
