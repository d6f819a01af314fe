// Stand-in: Bukkit's BukkitObjectOutputStream (written for this project from the plugin's calls; not the real API).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import org.bukkit.configuration.serialization.ConfigurationSerializable;

/** Writes ConfigurationSerializable objects (also nested inside maps and lists) as their serialize() maps. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (obj instanceof ConfigurationSerializable cs && !(obj instanceof java.io.Serializable)) return new Wrapper(cs);
        return super.replaceObject(obj);
    }
}
