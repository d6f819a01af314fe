/*
 * A Citizens trait records which NobleSteeds access type an NPC serves, stored as the type's id
 * under the key access-type. The id is normalised on load and on read, so an unknown or missing id
 * always resolves to STORAGE.
 */
package com.telvetor.noblesteeds.citizens;

import com.telvetor.noblesteeds.data.NpcAccessType;

import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.api.trait.TraitName;
import net.citizensnpcs.api.util.DataKey;

@TraitName(NobleSteedsNpcTrait.TRAIT_NAME)
public final class NobleSteedsNpcTrait extends Trait {

    public static final String TRAIT_NAME = "noblesteeds";

    /**
     * A freshly attached trait means STORAGE until setAccessType is called.
     */
    private String accessTypeId = NpcAccessType.STORAGE.getId();

    public NobleSteedsNpcTrait() {
        // This name must match the annotation and the name the bridge registers with the trait
        // factory.
        super(NobleSteedsNpcTrait.TRAIT_NAME);
    }

    public NpcAccessType getAccessType() {
        NpcAccessType type = NpcAccessType.fromId(accessTypeId);
        return type == null ? NpcAccessType.STORAGE : type;
    }

    public void setAccessType(NpcAccessType accessType) {
        this.accessTypeId = accessType == null ? NpcAccessType.STORAGE.getId() : accessType.getId();
    }

    @Override
    public void load(DataKey key) {
        // An id that fromId does not recognise is replaced by STORAGE, so the bad value is
        // overwritten on the next save.
        String loadedType = key.getString("access-type", NpcAccessType.STORAGE.getId());
        NpcAccessType parsedType = NpcAccessType.fromId(loadedType);
        this.accessTypeId = parsedType == null
                ? NpcAccessType.STORAGE.getId()
                : parsedType.getId();
    }

    @Override
    public void save(DataKey key) {
        key.setString("access-type", getAccessType().getId());
    }
}
