// Stand-in: Bukkit's ServerOperator (written for this project from the plugin's calls; not the real API).
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();

    void setOp(boolean value);
}
