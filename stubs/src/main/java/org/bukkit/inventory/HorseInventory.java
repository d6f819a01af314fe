// Stand-in: org.bukkit.inventory.HorseInventory (written for this project from the plugin's calls; not the real API).
package org.bukkit.inventory;

public interface HorseInventory extends AbstractHorseInventory {
    void setArmor(ItemStack stack);
}
