// Stand-in: Citizens' TraitInfo (written for this project from the plugin's calls; not the real API).
package net.citizensnpcs.api.trait;

import java.util.Locale;

public final class TraitInfo {
    private final Class<? extends Trait> traitClass;
    private String name;

    private TraitInfo(Class<? extends Trait> traitClass) { this.traitClass = traitClass; }

    public static TraitInfo create(Class<? extends Trait> traitClass) { return new TraitInfo(traitClass); }

    public TraitInfo withName(String name) {
        this.name = name.toLowerCase(Locale.ROOT);
        return this;
    }

    /** The given name, else the @TraitName value, else the lower-cased simple class name. */
    public String getTraitName() {
        if (name != null) return name;
        TraitName annotation = traitClass.getAnnotation(TraitName.class);
        return (annotation != null ? annotation.value() : traitClass.getSimpleName()).toLowerCase(Locale.ROOT);
    }

    public Class<? extends Trait> getTraitClass() { return traitClass; }

    public Trait newInstance() {
        try {
            return traitClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create trait " + getTraitName(), e);
        }
    }
}
