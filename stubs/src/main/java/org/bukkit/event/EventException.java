// Stand-in for Bukkit's EventException (no registry serves Bukkit here).
package org.bukkit.event;

public class EventException extends Exception {
    /**
     * Bukkit's EventException also has no-argument and message constructors; this stub has only
     * this one.
     */
    public EventException(Throwable cause) {
        super(cause);
    }
}
