// Stand-in: HealthBar-Reloaded's HealthBarAPI (written for this project from the plugin's calls; not the real API).
package com.gmail.davideblade99.healthbar.api;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import standin.plugins.healthbar.HealthBarStandIn;

public final class HealthBarAPI {
    private HealthBarAPI() {}

    private static HealthBarStandIn plugin() {
        if (Bukkit.getPluginManager().getPlugin("HealthBar-Reloaded") instanceof HealthBarStandIn p && p.isEnabled()) return p;
        throw new IllegalStateException("HealthBar-Reloaded is not enabled");
    }

    public static boolean hasBar(LivingEntity entity) { return plugin().hasBar(entity); }

    public static void mobHideBar(LivingEntity entity) { plugin().hideBar(entity); }

    public static String getMobName(LivingEntity entity) { return plugin().getOriginalName(entity); }
}
