// Stand-in: permission state of a player or the console, by Bukkit's rules (written for this project from the plugin's calls; not the real API).
package standin.server;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Effective permissions = every registered permission whose default applies (true, false, op, not op) with its
 * children, then the explicitly set nodes with their children (a false node inverts its children).
 * A node that is neither set nor registered is granted to ops only.
 */
public class StandInPermissible implements Permissible {
    private final Map<String, Boolean> explicit = new LinkedHashMap<>();
    private volatile boolean op;

    public StandInPermissible(boolean op) { this.op = op; }

    public synchronized void setPermission(String node, boolean value) { explicit.put(node.toLowerCase(Locale.ROOT), value); }

    public void setOp(boolean value) { op = value; }

    private static Permission registered(String name) {
        return Bukkit.getServer() == null ? null : Bukkit.getPluginManager().getPermission(name);
    }

    private synchronized Map<String, Boolean> effective() {
        Map<String, Boolean> result = new LinkedHashMap<>();
        if (Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof StandInPluginManager pm) {
            for (Permission p : pm.getPermissions()) {
                if (!p.getDefault().getValue(op)) continue;
                result.put(p.getName().toLowerCase(Locale.ROOT), true);
                addChildren(result, p.getChildren(), false, new HashSet<>());
            }
        }
        for (Map.Entry<String, Boolean> e : explicit.entrySet()) {
            result.put(e.getKey(), e.getValue());
            Permission p = registered(e.getKey());
            if (p != null) addChildren(result, p.getChildren(), !e.getValue(), new HashSet<>());
        }
        return result;
    }

    private static void addChildren(Map<String, Boolean> into, Map<String, Boolean> children, boolean invert, Set<String> seen) {
        for (Map.Entry<String, Boolean> c : children.entrySet()) {
            String name = c.getKey().toLowerCase(Locale.ROOT);
            boolean value = c.getValue() ^ invert;
            into.put(name, value);
            Permission p = registered(name);
            if (p != null && seen.add(name)) addChildren(into, p.getChildren(), !value, seen);
        }
    }

    @Override
    public boolean hasPermission(String name) {
        String node = name.toLowerCase(Locale.ROOT);
        Boolean value = effective().get(node);
        if (value != null) return value;
        Permission p = registered(node);
        return (p != null ? p.getDefault() : Permission.DEFAULT_PERMISSION).getValue(op);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        effective().forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        return result;
    }
}
