// Stand-in: Bukkit's Llama (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface Llama extends ChestedHorse {
    enum Color { CREAMY, WHITE, BROWN, GRAY }

    Color getColor();

    void setColor(Color color);
}
