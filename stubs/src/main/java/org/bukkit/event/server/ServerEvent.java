// Stand-in: Bukkit's ServerEvent (written for this project from the plugin's calls; not the real API).
package org.bukkit.event.server;

import org.bukkit.event.Event;

public abstract class ServerEvent extends Event {
    public ServerEvent() {
    }

    public ServerEvent(boolean isAsync) { super(isAsync); }
}
