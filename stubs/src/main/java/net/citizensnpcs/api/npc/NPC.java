// Stand-in: Citizens' NPC (written for this project from the plugin's calls; not the real API).
package net.citizensnpcs.api.npc;

import net.citizensnpcs.api.trait.Trait;

public interface NPC {
    int getId();

    String getName();

    boolean hasTrait(Class<? extends Trait> traitClass);

    <T extends Trait> T getTrait(Class<T> traitClass);

    void addTrait(Trait trait);

    void removeTrait(Class<? extends Trait> traitClass);
}
