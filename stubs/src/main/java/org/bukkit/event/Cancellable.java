// Stand-in for Bukkit's Cancellable (no registry serves Bukkit here).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
