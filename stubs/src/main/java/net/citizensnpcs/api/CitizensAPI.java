// Stand-in: Citizens' CitizensAPI (written for this project from the plugin's calls; not the real API).
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.TraitFactory;
import org.bukkit.Bukkit;
import standin.plugins.citizens.CitizensStandIn;

/** Static access to the running Citizens stand-in of the current server. */
public final class CitizensAPI {
    private CitizensAPI() {}

    private static CitizensStandIn citizens() {
        if (!(Bukkit.getPluginManager().getPlugin("Citizens") instanceof CitizensStandIn c) || !c.isEnabled())
            throw new IllegalStateException("no implementation set");
        return c;
    }

    public static NPCRegistry getNPCRegistry() { return citizens().getRegistry(); }

    public static TraitFactory getTraitFactory() { return citizens().getTraitFactory(); }
}
