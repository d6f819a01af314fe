// Stand-in: Bukkit's Permissible (written for this project from the plugin's calls; not the real API).
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    boolean hasPermission(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
