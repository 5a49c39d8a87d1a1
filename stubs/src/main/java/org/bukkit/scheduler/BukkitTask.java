// Stand-in for Bukkit's BukkitTask (no registry serves Bukkit here).
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
