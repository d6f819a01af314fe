// Stand-in: Bukkit's Metadatable (written for this project from the plugin's calls; not the real API).
package org.bukkit.metadata;

import java.util.List;

public interface Metadatable {
    List<MetadataValue> getMetadata(String metadataKey);

    boolean hasMetadata(String metadataKey);
}
