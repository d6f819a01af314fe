// Stand-in: the console's world and entity actions (written for this project from the plugin's calls; not the real API).
package standin.server.entity;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import standin.server.world.StandInWorld;

/** What players and the environment do to entities, each firing the server's events; false means refused or cancelled. */
public final class StandInActions {
    private StandInActions() {
    }

    /** EntityTameEvent, then the mount is tamed and owned by the player (false if not a mount or already tamed). */
    public static boolean tame(Player owner, Entity mount) {
        return mount instanceof StandInAbstractHorse horse && horse.tame(owner);
    }

    /** EntityMountEvent, then the player rides the mount. */
    public static boolean ride(Player player, Entity mount) { return mount.addPassenger(player); }

    public static boolean dismount(Player player) { return player.leaveVehicle(); }

    /** A right click on the entity: PlayerInteractEntityEvent; unless cancelled, a mount takes a saddle or food in hand. */
    public static boolean interact(Player player, Entity entity) {
        PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled() && entity instanceof StandInAbstractHorse mount) mount.use(player);
        return !event.isCancelled();
    }

    /** EntityDamageByEntityEvent (a damager) or EntityDamageEvent (cause CUSTOM); the health drops, death at 0. */
    public static boolean damage(Entity target, Entity damager, double amount) {
        return target instanceof StandInLivingEntity living && !living.hurt(amount, damager).isCancelled();
    }

    /** Health 0: EntityDeathEvent, the drops fall, the body is removed (a player respawns). */
    public static void kill(LivingEntity entity) {
        if (entity instanceof StandInLivingEntity living) living.die();
    }

    /** EntityBreedEvent, then the foal spawns beside the mother (see StandInWorld.breed); null if refused or cancelled. */
    public static LivingEntity breed(Player breeder, LivingEntity mother, LivingEntity father) {
        return ((StandInWorld) mother.getWorld()).breed(breeder, mother, father);
    }
}
