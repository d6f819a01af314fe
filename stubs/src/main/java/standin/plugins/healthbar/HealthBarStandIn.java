// Stand-in: the HealthBar-Reloaded plugin: damage puts a health bar in place of a mob's name (written for this project from the plugin's calls; not the real API).
package standin.plugins.healthbar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import standin.server.StandInPlugin;
import standin.server.StandInServer;

/** The tick after a mob (not a player) takes damage, its custom name becomes a bar; hiding the bar restores the name. */
public class HealthBarStandIn extends StandInPlugin implements Listener {
    private final Map<UUID, String> originalNames = new HashMap<>();

    public HealthBarStandIn(StandInServer server) {
        super(server, "HealthBar-Reloaded", "2.0.5");
    }

    @Override
    public void onEnable() { getServer().getPluginManager().registerEvents(this, this); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof LivingEntity mob && !(mob instanceof Player))
            getServer().getScheduler().runTask(this, () -> showBar(mob));
    }

    public void showBar(LivingEntity mob) {
        if (mob.isDead()) return;
        if (!originalNames.containsKey(mob.getUniqueId())) originalNames.put(mob.getUniqueId(), mob.getCustomName());
        AttributeInstance max = mob.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        double maxHealth = max == null ? mob.getHealth() : max.getValue();
        int full = maxHealth <= 0 ? 0 : (int) Math.round(10 * mob.getHealth() / maxHealth);
        mob.setCustomName("§c" + "|".repeat(full) + "§7" + ".".repeat(Math.max(0, 10 - full))); // health lost shows without colours too
    }

    public boolean hasBar(LivingEntity mob) { return originalNames.containsKey(mob.getUniqueId()); }

    public void hideBar(LivingEntity mob) {
        if (hasBar(mob)) mob.setCustomName(originalNames.remove(mob.getUniqueId()));
    }

    public String getOriginalName(LivingEntity mob) {
        return hasBar(mob) ? originalNames.get(mob.getUniqueId()) : mob.getCustomName();
    }
}
