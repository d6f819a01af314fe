// Stand-in: Bukkit's MemorySection, nested in-memory sections with '.' paths (written for this project from the plugin's calls; not the real API).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    /** Values in insertion order; a nested section is a MemorySection. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Comment lines above each key (null entry = blank line) and after its value on the same line. */
    protected final Map<String, List<String>> comments = new HashMap<>();
    protected final Map<String, List<String>> inlineComments = new HashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String name;
    private final String fullPath;

    protected MemorySection() {
        if (!(this instanceof Configuration c)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        root = c;
        parent = null;
        name = "";
        fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.name = name;
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, name);
    }

    public static String createPath(ConfigurationSection section, String key) {
        String base = section.getCurrentPath();
        if (base == null || base.isEmpty()) return key;
        return key == null || key.isEmpty() ? base : base + "." + key;
    }

    /** The section holding the last element of path, or null; creates missing sections when create is set. */
    private MemorySection owner(String path, boolean create) {
        MemorySection s = this;
        int start = 0;
        int dot;
        // Bukkit splits on the root's options().pathSeparator(); this stub always splits on '.'.
        while ((dot = path.indexOf('.', start)) != -1) {
            String part = path.substring(start, dot);
            Object o = s.map.get(part);
            if (o instanceof MemorySection ms) s = ms;
            else if (create) s = (MemorySection) s.createSection(part);
            else return null;
            start = dot + 1;
        }
        return s;
    }

    private static String leaf(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        if (root != null && root.options().copyDefaults() && getDefaultSection() != null) result.addAll(getDefaultSection().getKeys(deep));
        collectKeys(result, "", deep);
        return result;
    }

    private void collectKeys(Set<String> into, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            into.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection ms) ms.collectKeys(into, prefix + e.getKey() + ".", true);
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root != null && root.options().copyDefaults() && getDefaultSection() != null) result.putAll(getDefaultSection().getValues(deep));
        collectValues(result, "", deep);
        return result;
    }

    private void collectValues(Map<String, Object> into, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            into.put(prefix + e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection ms) ms.collectValues(into, prefix + e.getKey() + ".", true);
        }
    }

    @Override
    public boolean contains(String path) { return contains(path, false); }

    @Override
    public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }

    @Override
    public boolean isSet(String path) {
        if (root == null) return false;
        if (root.options().copyDefaults()) return contains(path);
        return get(path, null) != null;
    }

    @Override
    public String getCurrentPath() { return fullPath; }

    @Override
    public String getName() { return name; }

    @Override
    public Configuration getRoot() { return root; }

    protected Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    @Override
    public Object get(String path) { return get(path, getDefault(path)); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = owner(path, false);
        Object value = s == null ? null : s.map.get(leaf(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        if (path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        MemorySection s = owner(path, value != null);
        if (s == null) return;
        String key = leaf(path);
        if (value == null) {
            s.map.remove(key);
            s.comments.remove(key);
            s.inlineComments.remove(key);
        } else if (value instanceof MemorySection ms && (ms.parent != s || !ms.name.equals(key))) {
            // Bukkit stores a given section as is; this stub copies a section from elsewhere,
            // comments included, under this key.
            MemorySection copy = new MemorySection(s, key);
            s.map.put(key, copy);
            ms.copyInto(copy);
        } else {
            s.map.put(key, value);
        }
    }

    private void copyInto(MemorySection target) {
        for (Map.Entry<String, Object> e : map.entrySet()) target.set(e.getKey(), e.getValue());
        target.comments.putAll(comments);
        target.inlineComments.putAll(inlineComments);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // Bukkit rejects an empty path with IllegalArgumentException; this stub makes a section
        // under the empty key, and it keeps the comments of a key it replaces, which Bukkit drops.
        MemorySection s = owner(path, true);
        String key = leaf(path);
        MemorySection section = new MemorySection(s, key);
        s.map.put(key, section);
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    @Override
    public int getInt(String path) { return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0); }

    @Override
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }

    @Override
    public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }

    @Override
    public double getDouble(String path) { return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0); }

    @Override
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    @Override
    public long getLong(String path) { return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0); }

    @Override
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }

    @Override
    public List<?> getList(String path) { return getList(path, getDefault(path) instanceof List<?> l ? l : null); }

    @Override
    public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    @Override
    public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> result = new ArrayList<>();
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) result.add(String.valueOf(o));
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection cs ? cs : null;
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults != null && defaults.isConfigurationSection(fullPath)) return defaults.getConfigurationSection(fullPath);
        return null;
    }

    @Override
    public List<String> getComments(String path) { return lines(comments, path); }

    @Override
    public void setComments(String path, List<String> lines) { store(comments, path, lines); }

    public List<String> getInlineComments(String path) { return lines(inlineComments, path); }

    public void setInlineComments(String path, List<String> lines) { store(inlineComments, path, lines); }

    private List<String> lines(Map<String, List<String>> kind, String path) {
        MemorySection s = owner(path, false);
        List<String> found = s == null ? null : (kind == comments ? s.comments : s.inlineComments).get(leaf(path));
        return found == null ? Collections.emptyList() : Collections.unmodifiableList(found);
    }

    private void store(Map<String, List<String>> kind, String path, List<String> lines) {
        MemorySection s = owner(path, false);
        String key = leaf(path);
        if (s == null || !s.map.containsKey(key)) return;
        Map<String, List<String>> target = kind == comments ? s.comments : s.inlineComments;
        if (lines == null || lines.isEmpty()) target.remove(key);
        else target.put(key, new ArrayList<>(lines));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
