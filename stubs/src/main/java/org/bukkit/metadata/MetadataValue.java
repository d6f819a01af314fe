// Stand-in: Bukkit's MetadataValue (written for this project from the plugin's calls; not the real API).
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();

    int asInt();

    String asString();
}
