// Stand-in: Bukkit's Attributable (written for this project from the plugin's calls; not the real API).
package org.bukkit.attribute;

public interface Attributable {
    /** Null when this kind of entity has no such attribute. */
    AttributeInstance getAttribute(Attribute attribute);
}
