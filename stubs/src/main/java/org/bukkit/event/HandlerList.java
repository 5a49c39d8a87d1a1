// Stand-in for Bukkit's HandlerList (no registry serves Bukkit here): only the static unregisterAll(Listener) SKSell calls.
package org.bukkit.event;

import org.bukkit.Bukkit;

import standin.server.StandInPluginManager;

public final class HandlerList {
    /**
     * Bukkit builds one HandlerList per event type; this stub's cannot be built at all.
     */
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        ((StandInPluginManager) Bukkit.getPluginManager()).unregisterAll(listener);
    }
}
