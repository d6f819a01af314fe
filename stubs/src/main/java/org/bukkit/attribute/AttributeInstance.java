// Stand-in: Bukkit's AttributeInstance (written for this project from the plugin's calls; not the real API).
package org.bukkit.attribute;

public interface AttributeInstance {
    void setBaseValue(double value);

    /** The base value with modifiers applied (this host has no modifiers). */
    double getValue();
}
