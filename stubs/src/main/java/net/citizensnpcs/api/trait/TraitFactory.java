// Stand-in: Citizens' TraitFactory (written for this project from the plugin's calls; not the real API).
package net.citizensnpcs.api.trait;

public interface TraitFactory {
    void registerTrait(TraitInfo info);
}
