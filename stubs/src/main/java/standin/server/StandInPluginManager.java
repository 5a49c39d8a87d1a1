// Stand-in server part (no registry serves Bukkit here): plugin lookup and event dispatch (@EventHandler, priorities, ignoreCancelled).
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandInPluginManager implements PluginManager {
    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority, EventExecutor executor,
            Plugin plugin, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public Plugin getPlugin(String name) {
        return server.plugin(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        server.disable(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
            Plugin plugin, boolean ignoreCancelled) {
        registrations.add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    public void unregisterAll(Listener listener) {
        registrations.removeIf(r -> r.listener == listener);
    }

    void unregisterAll(Plugin plugin) {
        registrations.removeIf(r -> r.plugin == plugin);
    }

    /** Handlers of the event's class and its supertypes, LOWEST to MONITOR; a handler that throws is logged. */
    @Override
    public void callEvent(Event event) {
        // Any registration whose type is a supertype of the event matches here; Bukkit dispatches
        // through the HandlerList the event's class gives, and refuses to register a handler for a
        // type that has no getHandlerList.
        List<Registration> handlers = registrations.stream().filter(r -> r.type.isInstance(event))
                .sorted(Comparator.comparing(Registration::priority)).toList();
        for (Registration r : handlers) {
            if (r.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                r.executor.execute(r.listener, event);
            } catch (EventException e) {
                log(r, event, e.getCause() != null ? e.getCause() : e);
            } catch (Throwable e) {
                log(r, event, e);
            }
        }
    }

    private static void log(Registration r, Event event, Throwable e) {
        r.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + r.plugin.getName(), e);
    }
}
