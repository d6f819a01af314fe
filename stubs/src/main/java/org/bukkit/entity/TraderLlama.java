// Stand-in: Bukkit's TraderLlama (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface TraderLlama extends Llama {
}
