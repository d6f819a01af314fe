/*
 * Finds the HealthBar-Reloaded plugin and binds three static API methods by reflection. clearBar
 * hides an entity's bar, and getOriginalName returns the plugin's stored mob name; both act only
 * when hasBar reports a bar. Any reflective failure nulls hasBar, which disables both calls until
 * refresh runs again.
 */
package com.telvetor.noblesteeds.hook;

import com.telvetor.noblesteeds.NobleSteedsPlugin;

import java.lang.reflect.Method;

import org.bukkit.entity.LivingEntity;
import org.bukkit.plugin.Plugin;

/** Optional HealthBar-Reloaded integration using its public API by reflection. */
public final class HealthBarHook {
    private final NobleSteedsPlugin plugin;
    private Plugin healthBar;
    private Method hasBar;
    private Method hideBar;
    private Method originalName;

    public HealthBarHook(NobleSteedsPlugin plugin) { this.plugin = plugin; refresh(); }

    public void refresh() {
        healthBar = plugin.getServer().getPluginManager().getPlugin("HealthBar-Reloaded");
        // The handles are cleared first so that ones from an earlier load never outlive a missing
        // or disabled plugin.
        hasBar = null; hideBar = null; originalName = null;
        if(healthBar==null||!healthBar.isEnabled()) return;
        try {
            // The class is loaded through the plugin's own class loader, where its API classes
            // live.
            Class<?> api = Class.forName("com.gmail.davideblade99.healthbar.api.HealthBarAPI", true,
                healthBar.getClass().getClassLoader());
            hasBar = api.getMethod("hasBar", LivingEntity.class);
            hideBar = api.getMethod("mobHideBar", LivingEntity.class);
            originalName = api.getMethod("getMobName", LivingEntity.class);
        } catch(ReflectiveOperationException | LinkageError exception) { unavailable(exception); }
    }

    public void clearBar(LivingEntity entity) {
        if(!available()) return;
        try { if(Boolean.TRUE.equals(hasBar.invoke(null,entity))) hideBar.invoke(null,entity); }
        catch(ReflectiveOperationException | LinkageError exception) { unavailable(exception); }
    }

    public String getOriginalName(LivingEntity entity) {
        if(available()) try {
            if(Boolean.TRUE.equals(hasBar.invoke(null,entity))) return (String)originalName.invoke(null,entity);
        } catch(ReflectiveOperationException | LinkageError exception) { unavailable(exception); }
        // Without the API, without a bar, or after a failure, the entity's own custom name is
        // returned.
        return entity.getCustomName();
    }

    private boolean available() { return healthBar!=null&&healthBar.isEnabled()&&hasBar!=null; }

    private void unavailable(Throwable exception) {
        // Nulling hasBar makes available() false, so after a failure the warning is not repeated
        // until the next refresh.
        hasBar=null;
        plugin.getLogger().warning("HealthBar-Reloaded API unavailable (" + exception.getClass().getSimpleName()
            + "). Saved mount names remain protected; set mob-bars.show-on-named-mobs to 'no' in HealthBar-Reloaded.");
    }
}
