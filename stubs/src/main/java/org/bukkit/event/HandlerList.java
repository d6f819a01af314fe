// Stand-in: Bukkit's HandlerList (written for this project from the plugin's calls; not the real API).
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** One per event class; holds the registered handlers sorted by priority. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() { ALL.add(this); }

    public synchronized void register(RegisteredListener listener) {
        List<RegisteredListener> copy = new ArrayList<>(handlers);
        copy.add(listener);
        copy.sort(Comparator.comparing(RegisteredListener::getPriority)); // stable: keeps registration order within a priority
        handlers.clear();
        handlers.addAll(copy);
    }

    public void unregister(Plugin plugin) { handlers.removeIf(r -> r.getPlugin() == plugin); }

    public RegisteredListener[] getRegisteredListeners() { return handlers.toArray(new RegisteredListener[0]); }

    public static void unregisterAll(Plugin plugin) { for (HandlerList h : ALL) h.unregister(plugin); }
}
