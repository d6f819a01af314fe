// Stand-in: Bukkit's FixedMetadataValue (written for this project from the plugin's calls; not the real API).
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override
    public Object value() { return value; }

    /** Numbers give their int value, text is parsed, anything else gives 0. */
    @Override
    public int asInt() {
        if (value instanceof Number n) return n.intValue();
        if (value instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public String asString() { return value == null ? "" : value.toString(); }

    @Override
    public Plugin getOwningPlugin() { return owningPlugin; }
}
