// Stand-in: Bukkit's PluginDescriptionFile, read from plugin.yml (written for this project from the plugin's calls; not the real API).
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.name = name;
        this.version = version;
        this.main = mainClass;
    }

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            if (!(loaded instanceof Map<?, ?> m)) throw new InvalidDescriptionException("plugin.yml is not a map");
            map = m;
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "Invalid plugin.yml");
        }
        // Only spaces are replaced here. Bukkit also rejects a name with characters outside
        // letters, digits, space, underscore, dot and hyphen, but this stub lets them through.
        name = required(map, "name").replace(' ', '_');
        version = required(map, "version");
        // Bukkit rejects a main class inside the org.bukkit package, but this stub accepts any
        // value.
        main = required(map, "main");
        if (map.get("author") != null) authors.add(map.get("author").toString());
        // Only name, version, main, author, authors, default-permission, commands and permissions
        // are read. Keys such as depend, softdepend or api-version are skipped, and this stub has
        // no getters for them.
        strings(map.get("authors"), authors);
        PermissionDefault def = PermissionDefault.getByName(String.valueOf(map.get("default-permission")));
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> p) p.forEach((k, v) -> props.put(String.valueOf(k), v));
                commands.put(String.valueOf(e.getKey()), props);
            }
        }
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) readPermission(String.valueOf(e.getKey()), e.getValue(), def == null ? Permission.DEFAULT_PERMISSION : def);
        }
    }

    private void readPermission(String node, Object value, PermissionDefault inherited) throws InvalidDescriptionException {
        Map<?, ?> props = value instanceof Map<?, ?> m ? m : Collections.emptyMap();
        PermissionDefault def = inherited;
        if (props.get("default") != null) {
            def = PermissionDefault.getByName(props.get("default").toString());
            if (def == null) throw new InvalidDescriptionException("'default' of " + node + " is not valid: " + props.get("default"));
        }
        Map<String, Boolean> children = new LinkedHashMap<>();
        Object kids = props.get("children");
        if (kids instanceof List<?> list) {
            for (Object o : list) children.put(String.valueOf(o), true);
        } else if (kids instanceof Map<?, ?> km) {
            for (Map.Entry<?, ?> c : km.entrySet()) {
                if (c.getValue() instanceof Map<?, ?>) {
                    readPermission(String.valueOf(c.getKey()), c.getValue(), def);
                    children.put(String.valueOf(c.getKey()), true);
                } else {
                    children.put(String.valueOf(c.getKey()), !(c.getValue() instanceof Boolean b) || b);
                }
            }
        }
        permissions.add(new Permission(node, def, children));
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object v = map.get(key);
        if (v == null) throw new InvalidDescriptionException(key + " is not defined");
        return v.toString();
    }

    private static void strings(Object value, List<String> into) {
        if (value instanceof List<?> list) for (Object o : list) into.add(String.valueOf(o));
        else if (value != null) into.add(value.toString());
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public String getMain() { return main; }

    public String getFullName() { return name + " v" + version; }

    public List<String> getAuthors() { return authors; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public List<Permission> getPermissions() { return permissions; }
}
