// Stand-in: Bukkit's ConfigurationSerialization (written for this project from the plugin's calls; not the real API).
package org.bukkit.configuration.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Turns ConfigurationSerializable objects into maps tagged with their alias ("==") and back. */
public class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();

    static {
        // Only ItemStack is registered, unlike Bukkit, which also registers its other built-in
        // serializable types.
        registerClass(org.bukkit.inventory.ItemStack.class);
    }

    private final Class<? extends ConfigurationSerializable> clazz;

    protected ConfigurationSerialization(Class<? extends ConfigurationSerializable> clazz) { this.clazz = clazz; }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        ALIASES.put(getAlias(clazz), clazz);
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        // The alias is always the full class name here. Bukkit first uses a @SerializableAs alias,
        // so ItemStack is stored under its full name instead of Bukkit's short alias.
        return clazz.getName();
    }

    public static Class<? extends ConfigurationSerializable> getClassByAlias(String alias) { return ALIASES.get(alias); }

    /** Builds the object named by the map's "==" key; IllegalArgumentException when the type is unknown or refuses the map. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        if (alias == null) throw new IllegalArgumentException("Cannot have null alias");
        Class<? extends ConfigurationSerializable> clazz = getClassByAlias(alias.toString());
        if (clazz == null) throw new IllegalArgumentException("Specified class does not exist ('" + alias + "')");
        return deserializeObject(args, clazz);
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args, Class<? extends ConfigurationSerializable> clazz) {
        return new ConfigurationSerialization(clazz).deserialize(args);
    }

    /**
     * Failures throw IllegalArgumentException here, whereas Bukkit logs them and returns null.
     */
    public ConfigurationSerializable deserialize(Map<String, ?> args) {
        try {
            for (String name : new String[] {"deserialize", "valueOf"}) {
                try {
                    Method m = clazz.getDeclaredMethod(name, Map.class);
                    if (Modifier.isStatic(m.getModifiers()) && clazz.isAssignableFrom(m.getReturnType())) {
                        m.setAccessible(true);
                        return (ConfigurationSerializable) m.invoke(null, args);
                    }
                } catch (NoSuchMethodException ignored) {
                    // try the next way of building it
                }
            }
            Constructor<? extends ConfigurationSerializable> c = clazz.getDeclaredConstructor(Map.class);
            c.setAccessible(true);
            return c.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("Could not deserialize " + clazz.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getName() + " has no deserialize(Map), valueOf(Map) or Map constructor", e);
        }
    }
}
