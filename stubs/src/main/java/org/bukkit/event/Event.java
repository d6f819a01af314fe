// Stand-in: Bukkit's event base type (written for this project from the plugin's calls; not the real API).
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }

    public abstract HandlerList getHandlers();
}
