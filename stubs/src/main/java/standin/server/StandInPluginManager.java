// Stand-in: the plugin manager; dispatches events to @EventHandler methods by priority (written for this project from the plugin's calls; not the real API).
package standin.server;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

/**
 * Commands declared in the plugin's description are not registered on enabling, unlike Bukkit,
 * which parses and registers them there; here a command exists only once
 * StandInServer.registerCommand is called for it.
 */
public class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Plugin, Consumer<Boolean>> enablers = new ConcurrentHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();

    public StandInPluginManager(StandInServer server) { this.server = server; }

    /** Adds a loaded (not yet enabled) plugin; enabler flips its enabled flag. */
    public synchronized void addPlugin(Plugin plugin, Consumer<Boolean> enabler) {
        if (plugins.containsKey(plugin.getName())) throw new IllegalArgumentException("A plugin named " + plugin.getName() + " is already loaded");
        plugins.put(plugin.getName(), plugin);
        enablers.put(plugin, enabler);
    }

    @Override
    public synchronized Plugin getPlugin(String name) { return plugins.get(name.replace(' ', '_')); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        enablers.get(plugin).accept(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    /** onDisable (the plugin already reads as disabled), then its tasks, services and listeners go. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        // No PluginDisableEvent is fired, unlike Bukkit, whose plugin loader calls it before
        // clearing the enabled flag, so listeners waiting for that event never run here.
        enablers.get(plugin).accept(false);
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void callEvent(Event event) {
        // Events go out on whatever thread calls this, with no check of the event's async flag,
        // unlike Bukkit, which throws IllegalStateException when that flag does not match the
        // calling thread.
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.getPlugin().getDescription().getFullName(), t);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler handler = m.getAnnotation(EventHandler.class);
            if (handler == null || m.isBridge() || m.isSynthetic()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                server.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = m.getParameterTypes()[0].asSubclass(Event.class);
            handlerList(eventClass).register(new RegisteredListener(listener, plugin, m, eventClass, handler.priority(), handler.ignoreCancelled()));
        }
    }

    /** The HandlerList from the nearest static getHandlerList() up the event's class chain. */
    private static HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> c = eventClass; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                if (Modifier.isStatic(m.getModifiers())) {
                    m.setAccessible(true);
                    return (HandlerList) m.invoke(null);
                }
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalPluginAccessException("Could not read the handler list of " + eventClass.getName() + ": " + e);
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + eventClass.getName() + ". Static getHandlerList method required!");
    }

    @Override
    public synchronized Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    public synchronized void addPermission(Permission perm) {
        String key = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(key)) throw new IllegalArgumentException("The permission " + key + " is already defined!");
        permissions.put(key, perm);
    }

    public synchronized Collection<Permission> getPermissions() { return new ArrayList<>(permissions.values()); }
}
