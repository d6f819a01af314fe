// Stand-in: the server console as a command sender (written for this project from the plugin's calls; not the real API).
package standin.server;

import java.util.Set;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** Always an operator; what it is sent is printed as plain lines (colour codes stripped). */
public class StandInConsoleSender implements CommandSender {
    private final StandInServer server;
    private final StandInPermissible permissions = new StandInPermissible(true);

    public StandInConsoleSender(StandInServer server) { this.server = server; }

    @Override
    public void sendMessage(String message) { server.println(StandInServer.plain(message)); }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String name) { return permissions.hasPermission(name); }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() { return permissions.getEffectivePermissions(); }
}
