// Stand-in: Citizens' NPCRegistry (written for this project from the plugin's calls; not the real API).
package net.citizensnpcs.api.npc;

public interface NPCRegistry {
    NPC getById(int id);

    Iterable<NPC> sorted();

    void saveToStore();
}
