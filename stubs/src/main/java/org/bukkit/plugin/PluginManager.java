/*
 * Stand-in for Bukkit's PluginManager: the loaded plug-ins, their permission defaults, and the
 * event bus that hands each event to the @EventHandler methods taking its type.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private record Handler(Listener listener, Method method, boolean ignoreCancelled) {
    }

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Stand-in only: adds a loaded plug-in. */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    public void disablePlugin(Plugin plugin) {
        ((org.bukkit.plugin.java.JavaPlugin) plugin).setEnabled(false);
    }

    /** Stand-in only: the plugin.yml default of a permission node, or null when none declares it. */
    public String getPermissionDefault(String node) {
        for (Plugin plugin : plugins.values()) {
            String def = plugin.getDescription().getPermissionDefaults().get(node.toLowerCase());
            if (def != null) return def;
        }
        return null;
    }

    /**
     * The plugin argument is ignored here, so a disabled plug-in can register listeners, where
     * Bukkit throws; only methods declared on the listener's own class are scanned.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, annotation.ignoreCancelled()));
            }
        }
    }

    /** Stand-in only: what HandlerList.unregisterAll does. */
    public void unregisterEvents(Listener listener) {
        handlers.removeIf(h -> h.listener == listener);
    }

    public void callEvent(Event event) {
        // Handlers run in registration order and the EventHandler priority is never read, unlike
        // Bukkit, which calls them by priority.
        for (Handler h : handlers) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            if (h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                System.err.println("Could not pass " + event.getClass().getSimpleName() + " to "
                        + h.listener.getClass().getName());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
