// Stand-in: the server's offline player profile (written for this project from the plugin's calls; not the real API).
package standin.server.entity;

import java.util.Arrays;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player by id (and name when known); online state and history are read from the server. */
public class StandInOfflinePlayer implements OfflinePlayer {
    private final UUID uuid;
    private final String name;

    public StandInOfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public String getName() { return name; }

    @Override public Player getPlayer() { return Bukkit.getPlayer(uuid); }

    @Override public boolean isOnline() { return getPlayer() != null; }

    /** Whether the server remembers this id as having joined. */
    @Override
    public boolean hasPlayedBefore() {
        return Arrays.stream(Bukkit.getOfflinePlayers()).anyMatch(p -> p.getUniqueId().equals(uuid));
    }

    /** Any player object with the same id, as on Bukkit. */
    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && p.getUniqueId().equals(uuid); }

    @Override public int hashCode() { return uuid.hashCode(); }

    @Override public String toString() { return "StandInOfflinePlayer{name=" + name + ",uuid=" + uuid + "}"; }
}
