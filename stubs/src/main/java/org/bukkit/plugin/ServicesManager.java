// Stand-in for Bukkit's ServicesManager (no registry serves Bukkit here): providers of a service, best priority first.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    /** The highest-priority registration, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** The highest-priority provider, or null. */
    <T> T load(Class<T> service);
}
