// Stand-in: the serialized form of a ConfigurationSerializable in Bukkit object streams (written for this project from the plugin's calls; not the real API).
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.LinkedHashMap;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;

final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;
    final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    Wrapper(ConfigurationSerializable obj) {
        map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(obj.getClass()));
        map.putAll(obj.serialize());
    }
}
