// Stand-in: Bukkit's Permission (written for this project from the plugin's calls; not the real API).
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/** A permission node declared in plugin.yml: its default and the children it grants (true) or denies (false). */
public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children = new LinkedHashMap<>();

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
        if (children != null) this.children.putAll(children);
    }

    public String getName() { return name; }

    public PermissionDefault getDefault() { return defaultValue; }

    public Map<String, Boolean> getChildren() { return children; }
}
