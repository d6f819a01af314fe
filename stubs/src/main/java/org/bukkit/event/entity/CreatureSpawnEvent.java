// Stand-in: Bukkit's CreatureSpawnEvent (written for this project from the plugin's calls; not the real API).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/** Shares EntitySpawnEvent's handler list, as on Bukkit. */
public class CreatureSpawnEvent extends EntitySpawnEvent {
    public CreatureSpawnEvent(LivingEntity spawnee) { super(spawnee); }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
}
