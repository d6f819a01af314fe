// Stand-in: the Citizens plugin: NPC registry, traits and their store (written for this project from the plugin's calls; not the real API).
package standin.plugins.citizens;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitFactory;
import net.citizensnpcs.api.trait.TraitInfo;
import net.citizensnpcs.api.util.DataKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.server.StandInPlugin;
import standin.server.StandInServer;

/** NPCs and their trait data live in plugins/Citizens/saves.yml, so traits survive a restart. */
public class CitizensStandIn extends StandInPlugin {
    private final File file;
    private final YamlConfiguration store;
    private final Map<Integer, Npc> npcs = new TreeMap<>();
    private final Map<String, TraitInfo> traits = new HashMap<>();
    private final Registry registry = new Registry();
    private final TraitFactory traitFactory = this::registerTrait;
    private int nextId;

    public CitizensStandIn(StandInServer server) {
        super(server, "Citizens", "2.0.33");
        file = new File(getDataFolder(), "saves.yml");
        store = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection all = store.getConfigurationSection("npc");
        if (all != null) for (String key : all.getKeys(false)) {
            int id = Integer.parseInt(key);
            npcs.put(id, new Npc(id, all.getString(key + ".name", "NPC")));
            nextId = Math.max(nextId, id + 1);
        }
    }

    public NPCRegistry getRegistry() { return registry; }

    public TraitFactory getTraitFactory() { return traitFactory; }

    public NPC createNpc(String name) {
        Npc npc = new Npc(nextId++, name);
        npcs.put(npc.id, npc);
        store.set(path(npc.id) + ".name", name);
        return npc;
    }

    public List<NPC> getNpcs() { return new ArrayList<>(npcs.values()); }

    private static String path(int id) { return "npc." + id; }

    /** Registers a trait and gives it to every stored NPC that has saved data under its name. */
    private void registerTrait(TraitInfo info) {
        String name = info.getTraitName();
        if (traits.containsKey(name)) throw new IllegalArgumentException("Trait with name " + name + " already registered");
        traits.put(name, info);
        for (Npc npc : npcs.values()) {
            ConfigurationSection data = store.getConfigurationSection(path(npc.id) + ".traits." + name);
            if (data == null || npc.traits.containsKey(info.getTraitClass())) continue;
            Trait trait = info.newInstance();
            trait.load(new DataKey(data));
            npc.traits.put(trait.getClass(), trait);
        }
    }

    @Override
    public void onDisable() { save(); }

    public void save() {
        for (Npc npc : npcs.values()) {
            store.set(path(npc.id) + ".name", npc.name);
            for (Trait trait : npc.traits.values()) {
                String at = path(npc.id) + ".traits." + trait.getName();
                store.set(at, null);
                trait.save(new DataKey(store.createSection(at)));
            }
        }
        try {
            file.getParentFile().mkdirs();
            store.save(file);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save " + file, e);
        }
    }

    private final class Registry implements NPCRegistry {
        @Override public NPC getById(int id) { return npcs.get(id); }

        @Override public Iterable<NPC> sorted() { return getNpcs(); }

        @Override public void saveToStore() { save(); }
    }

    private final class Npc implements NPC {
        private final int id;
        private final String name;
        private final Map<Class<?>, Trait> traits = new LinkedHashMap<>();

        Npc(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override public int getId() { return id; }

        @Override public String getName() { return name; }

        @Override public boolean hasTrait(Class<? extends Trait> traitClass) { return traits.containsKey(traitClass); }

        /**
         * When the NPC lacks the trait, this stub returns null; Citizens instead creates the trait
         * through its trait factory and attaches it.
         */
        @Override public <T extends Trait> T getTrait(Class<T> traitClass) { return traitClass.cast(traits.get(traitClass)); }

        /**
         * The trait is only stored under its class here; Citizens also links the trait to the NPC
         * when adding it, which this stub never does.
         */
        @Override public void addTrait(Trait trait) { traits.put(trait.getClass(), trait); }

        @Override public void removeTrait(Class<? extends Trait> traitClass) {
            Trait removed = traits.remove(traitClass);
            if (removed != null) store.set(path(id) + ".traits." + removed.getName(), null);
        }

        @Override public String toString() { return "NPC #" + id + " " + name; }
    }
}
