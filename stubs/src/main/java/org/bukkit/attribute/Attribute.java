// Stand-in: Bukkit's Attribute (written for this project from the plugin's calls; not the real API).
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH, GENERIC_MOVEMENT_SPEED, HORSE_JUMP_STRENGTH
}
