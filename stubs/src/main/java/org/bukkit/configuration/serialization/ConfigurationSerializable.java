// Stand-in: Bukkit's ConfigurationSerializable (written for this project from the plugin's calls; not the real API).
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
