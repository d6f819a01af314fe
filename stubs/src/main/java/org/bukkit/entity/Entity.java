// Stand-in: Bukkit's Entity (written for this project from the plugin's calls; not the real API).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;

/**
 * Unlike Bukkit's Entity, it extends neither CommandSender nor Nameable, and declares far fewer
 * methods.
 */
public interface Entity extends Metadatable, PersistentDataHolder {
    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    String getName();

    Location getLocation();

    World getWorld();

    double getHeight();

    boolean teleport(Location location);

    List<Entity> getNearbyEntities(double x, double y, double z);

    String getCustomName();

    void setCustomName(String name);

    boolean isCustomNameVisible();

    void setCustomNameVisible(boolean flag);

    boolean addPassenger(Entity passenger);

    boolean eject();

    Entity getVehicle();

    boolean leaveVehicle();

    void remove();

    boolean isValid();

    boolean isDead();
}
