// Stand-in: Citizens' Trait base class (written for this project from the plugin's calls; not the real API).
package net.citizensnpcs.api.trait;

import net.citizensnpcs.api.util.DataKey;

public abstract class Trait {
    private final String name;

    protected Trait(String name) { this.name = name; }

    public final String getName() { return name; }

    public void load(DataKey key) {}

    public void save(DataKey key) {}
}
