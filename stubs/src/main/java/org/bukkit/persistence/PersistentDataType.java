// Stand-in: Bukkit's PersistentDataType (written for this project from the plugin's calls; not the real API).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Double, Double> DOUBLE = new Primitive<>(Double.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<P> getPrimitiveType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /** A type stored as itself. */
    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
        public Class<T> getPrimitiveType() { return type; }
        public T toPrimitive(T complex) { return complex; }
        public T fromPrimitive(T primitive) { return primitive; }
    }
}
