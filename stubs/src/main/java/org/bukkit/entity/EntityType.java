// Stand-in: Bukkit's EntityType (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public enum EntityType {
    HORSE, DONKEY, MULE, LLAMA, TRADER_LLAMA, SKELETON_HORSE, ZOMBIE_HORSE, ITEM, PLAYER
}
