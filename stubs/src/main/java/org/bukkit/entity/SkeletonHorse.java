// Stand-in: Bukkit's SkeletonHorse (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface SkeletonHorse extends AbstractHorse {
}
