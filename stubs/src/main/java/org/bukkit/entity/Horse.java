// Stand-in: Bukkit's Horse (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

public interface Horse extends AbstractHorse {
    enum Color { WHITE, CREAMY, CHESTNUT, BROWN, BLACK, GRAY, DARK_BROWN }

    enum Style { NONE, WHITE, WHITEFIELD, WHITE_DOTS, BLACK_DOTS }

    Color getColor();

    void setColor(Color color);

    Style getStyle();

    void setStyle(Style style);
}
