// Stand-in: Bukkit's CreatureSpawnEvent (written for this project from the plugin's calls; not the real API).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/** Shares EntitySpawnEvent's handler list, as on Bukkit. */
public class CreatureSpawnEvent extends EntitySpawnEvent {
    public enum SpawnReason { NATURAL, BREEDING, SPAWNER_EGG, COMMAND, CUSTOM, DEFAULT }

    private final SpawnReason spawnReason;

    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
        this.spawnReason = spawnReason;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public SpawnReason getSpawnReason() { return spawnReason; }
}
