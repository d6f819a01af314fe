// Stand-in: Bukkit's PermissionDefault (written for this project from the plugin's calls; not the real API).
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Reads a plugin.yml default: true, false, op / isop, !op / notop / not op; null for anything else. */
    public static PermissionDefault getByName(String name) {
        if (name == null) return null;
        return switch (name.trim().toLowerCase(Locale.ROOT).replaceAll("[\\s_-]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
