// Stand-in for Bukkit's Event (no registry serves Bukkit here): the stand-in dispatches by class, so no HandlerList per event.
package org.bukkit.event;

/**
 * Bukkit's Event makes every subclass supply getHandlers(); this stub asks nothing of its
 * subclasses.
 */
public abstract class Event {
}
