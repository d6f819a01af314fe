// Stand-in: Bukkit's YamlConfiguration on SnakeYAML, keeping comments (written for this project from the plugin's calls; not the real API).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.AnchorNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    /** SafeConstructor with its node-level helpers opened up. */
    private static final class Builder extends SafeConstructor {
        Builder(LoaderOptions options) { super(options); }

        Object build(Node node) { return constructObject(node); }

        void flatten(MappingNode node) { flattenMapping(node); }
    }

    private static LoaderOptions loaderOptions() {
        LoaderOptions options = new LoaderOptions();
        // Bukkit follows options().parseComments() here; this stub always keeps comments.
        options.setProcessComments(true);
        options.setMaxAliasesForCollections(Integer.MAX_VALUE);
        options.setCodePointLimit(Integer.MAX_VALUE);
        return options;
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) options = new YamlConfigurationOptions();
        return (YamlConfigurationOptions) options;
    }

    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        // Bukkit takes indent and width from options(); this stub always indents by 2 and never
        // splits long lines.
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setProcessComments(true);
        dump.setSplitLines(false);
        Representer representer = new Representer(dump);
        representer.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(new SafeConstructor(loaderOptions()), representer, dump);
        StringBuilder out = new StringBuilder();
        List<String> header = options().getHeader();
        for (String line : header) out.append(commentText(line)).append('\n');
        if (!header.isEmpty()) out.append('\n');
        MappingNode node = toNode(yaml, this);
        // With a header or footer but no keys Bukkit writes {}; this stub writes nothing for the
        // keys.
        if (!node.getValue().isEmpty()) {
            StringWriter writer = new StringWriter();
            yaml.serialize(node, writer);
            out.append(writer);
        }
        for (String line : options().getFooter()) out.append(commentText(line)).append('\n');
        return out.toString();
    }

    private static String commentText(String line) { return line == null ? "" : line.isEmpty() ? "#" : "# " + line; }

    private MappingNode toNode(Yaml yaml, ConfigurationSection section) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            Node key = yaml.represent(e.getKey());
            Node value = e.getValue() instanceof ConfigurationSection child ? toNode(yaml, child) : yaml.represent(plain(e.getValue()));
            key.setBlockComments(commentLines(section.getComments(e.getKey()), CommentType.BLOCK));
            List<String> inline = section instanceof MemorySection ms ? ms.getInlineComments(e.getKey()) : List.of();
            (value instanceof MappingNode ? key : value).setInLineComments(commentLines(inline, CommentType.IN_LINE));
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    /** Turns serializable objects and sections inside a value into plain maps and lists for the dumper. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSerializable cs) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(ConfigurationSerialization.SERIALIZED_TYPE_KEY, ConfigurationSerialization.getAlias(cs.getClass()));
            map.putAll(cs.serialize());
            return plain(map);
        }
        if (value instanceof ConfigurationSection cs) return plain(cs.getValues(false));
        if (value instanceof Map<?, ?> m) {
            Map<Object, Object> map = new LinkedHashMap<>();
            m.forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof List<?> l) return new ArrayList<>(l.stream().map(YamlConfiguration::plain).toList());
        return value;
    }

    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        if (lines == null || lines.isEmpty()) return null;
        List<CommentLine> result = new ArrayList<>();
        for (String line : lines) {
            if (line == null) result.add(new CommentLine(null, null, "", CommentType.BLANK_LINE));
            else result.add(new CommentLine(null, null, line.isEmpty() ? "" : " " + line, type));
        }
        return result;
    }

    private static List<String> textLines(List<CommentLine> lines) {
        List<String> result = new ArrayList<>();
        if (lines == null) return result;
        for (CommentLine line : lines) {
            if (line.getCommentType() == CommentType.BLANK_LINE) result.add(null);
            else result.add(line.getValue().startsWith(" ") ? line.getValue().substring(1) : line.getValue());
        }
        return result;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Builder builder = new Builder(loaderOptions());
        Node node;
        try {
            node = new Yaml(builder, new Representer(new DumperOptions()), new DumperOptions(), loaderOptions()).compose(new StringReader(contents));
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        for (String key : new ArrayList<>(getKeys(false))) set(key, null);
        // Bukkit leaves the header and footer as they were when the text holds no document; this
        // stub clears them first.
        options().setHeader(null);
        options().setFooter(null);
        if (node == null) return;
        if (!(node instanceof MappingNode root)) throw new InvalidConfigurationException("Top level is not a Map.");
        try {
            // comments before the first key down to its last blank line are the header
            List<String> leading = textLines(root.getBlockComments());
            if (!root.getValue().isEmpty()) {
                Node firstKey = root.getValue().get(0).getKeyNode();
                leading.addAll(textLines(firstKey.getBlockComments()));
                int blank = leading.lastIndexOf(null);
                options().setHeader(blank < 0 ? null : leading.subList(0, blank));
                firstKey.setBlockComments(commentLines(leading.subList(blank + 1, leading.size()), CommentType.BLOCK));
            } else {
                options().setHeader(leading);
            }
            options().setFooter(textLines(root.getEndComments()));
            read(builder, root, this);
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private void read(Builder builder, MappingNode node, ConfigurationSection section) {
        builder.flatten(node);
        for (NodeTuple tuple : node.getValue()) {
            Node keyNode = tuple.getKeyNode();
            Node valueNode = tuple.getValueNode();
            while (valueNode instanceof AnchorNode anchor) valueNode = anchor.getRealNode();
            String key = String.valueOf(builder.build(keyNode));
            if (valueNode instanceof MappingNode map && !serializedType(map)) read(builder, map, section.createSection(key));
            else section.set(key, revive(builder.build(valueNode)));
            section.setComments(key, textLines(keyNode.getBlockComments()));
            List<CommentLine> inline = valueNode instanceof MappingNode ? keyNode.getInLineComments() : valueNode.getInLineComments();
            if (section instanceof MemorySection ms) ms.setInlineComments(key, textLines(inline));
        }
    }

    private static boolean serializedType(MappingNode node) {
        for (NodeTuple t : node.getValue()) {
            if (t.getKeyNode() instanceof ScalarNode s && ConfigurationSerialization.SERIALIZED_TYPE_KEY.equals(s.getValue())) return true;
        }
        return false;
    }

    /** Maps carrying a "==" type key become their ConfigurationSerializable objects again. */
    private static Object revive(Object value) {
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> map = new LinkedHashMap<>();
            m.forEach((k, v) -> map.put(String.valueOf(k), revive(v)));
            return map.containsKey(ConfigurationSerialization.SERIALIZED_TYPE_KEY) ? ConfigurationSerialization.deserializeObject(map) : map;
        }
        if (value instanceof List<?> l) return new ArrayList<>(l.stream().map(YamlConfiguration::revive).toList());
        return value;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // a missing file gives an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            log("Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            log("Cannot load configuration from stream", e);
        }
        return config;
    }

    private static void log(String message, Exception e) {
        // Bukkit always logs through Bukkit.getLogger(); this stub prints to standard error when
        // no server is set.
        if (Bukkit.getServer() != null) Bukkit.getLogger().log(Level.SEVERE, message, e);
        else System.err.println(message + ": " + e);
    }
}
