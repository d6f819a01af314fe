/*
 * Lists the three NPC roles. Each one holds a lowercase id, a display name, a config section root
 * and the language keys for starting registration and deregistration. The enabled and
 * registered-ids paths are built from the root, so STORAGE gives "horse-storage.npc.enabled".
 */
package com.telvetor.noblesteeds.data;

public enum NpcAccessType {
    STORAGE("storage", "Storage NPC", "horse-storage.npc", "admin.storage-npc-register-start", "admin.storage-npc-deregister-start"),
    MARKET("market", "Market NPC", "market.npc", "admin.market-npc-register-start", "admin.market-npc-deregister-start"),
    SHOP("shop", "Shop NPC", "shop.npc", "admin.shop-npc-register-start", "admin.shop-npc-deregister-start");

    private final String id;
    private final String displayName;
    private final String configPath;
    private final String registerStartKey;
    private final String deregisterStartKey;

    NpcAccessType(String id, String displayName, String configPath, String registerStartKey, String deregisterStartKey) {
        this.id = id;
        this.displayName = displayName;
        this.configPath = configPath;
        this.registerStartKey = registerStartKey;
        this.deregisterStartKey = deregisterStartKey;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getConfigPath() { return configPath; }
    public String getEnabledPath() { return configPath + ".enabled"; }
    public String getRegisteredIdsPath() { return configPath + ".registered-ids"; }
    public String getRegisterStartKey() { return registerStartKey; }
    public String getDeregisterStartKey() { return deregisterStartKey; }

    /**
     * Matches the id or the constant name, ignoring case, so "shop", "Shop" and "SHOP" all give
     * SHOP. Null or an unknown value gives null.
     */
    public static NpcAccessType fromId(String id) {
        if (id == null) return null;
        for (NpcAccessType type : values()) {
            if (type.id.equalsIgnoreCase(id) || type.name().equalsIgnoreCase(id)) return type;
        }
        return null;
    }
}
