// Stand-in: the server's persistent data container (written for this project from the plugin's calls; not the real API).
package standin.server.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values are kept in their primitive form; reading with another type fails as on Bukkit. */
public class StandInDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(type.toPrimitive(Objects.requireNonNull(value, "value"))));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag of " + key + " is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value));
    }

    @Override
    public void remove(NamespacedKey key) { values.remove(key); }

    /** Host use (world save): [key, stored type, value] for each value. */
    public List<List<Object>> save() {
        List<List<Object>> saved = new ArrayList<>();
        values.forEach((k, v) -> saved.add(List.of(k.toString(), v.getClass().getSimpleName(), v)));
        return saved;
    }

    /** Host use (world load): reads back what save wrote, each value as its stored type. */
    public void load(List<?> saved) {
        values.clear();
        if (saved == null) return;
        for (Object o : saved) {
            List<?> e = (List<?>) o;
            String[] key = String.valueOf(e.get(0)).split(":", 2);
            Object v = e.get(2);
            values.put(new NamespacedKey(key[0], key[1]), switch (String.valueOf(e.get(1))) {
                case "Byte" -> ((Number) v).byteValue();
                case "Integer" -> ((Number) v).intValue();
                case "Double" -> ((Number) v).doubleValue();
                default -> v;
            });
        }
    }
}
