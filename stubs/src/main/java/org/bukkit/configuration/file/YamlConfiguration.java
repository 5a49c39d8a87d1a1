// Stand-in for Bukkit's YamlConfiguration (no registry serves Bukkit here): only what SKSell calls, on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read from and written to YAML, keeping block comments, inline comments and the footer. */
public class YamlConfiguration extends MemorySection {

    private static final Logger LOG = Logger.getLogger(YamlConfiguration.class.getName());

    /** Inline comments by path: after the key (a section's "key: # ...") and after the value. */
    private final Map<String, Inline> inline = new HashMap<>();
    private List<CommentLine> footer;

    public YamlConfiguration() {
    }

    /** Reads the file; errors are logged and give an empty (or partly empty) configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException missing) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            LOG.severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOG.severe("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /** Replaces the content with the document read (the reader is closed). */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter text = new StringWriter();
        try (reader) {
            reader.transferTo(text);
        }
        LoaderOptions options = new LoaderOptions();
        options.setProcessComments(true);
        options.setMaxAliasesForCollections(Integer.MAX_VALUE);
        options.setCodePointLimit(Integer.MAX_VALUE);
        Builder builder = new Builder(options);
        Node root;
        Object data;
        try {
            root = new Yaml(builder, new Representer(dumperOptions()), dumperOptions(), options)
                    .compose(new StringReader(text.toString()));
            // a document of comments only composes to a "comment" node: no content
            data = root == null || root.getTag().equals(Tag.COMMENT) ? null : builder.build(root);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        replace(data instanceof Map<?, ?> map ? map : Map.of());
        inline.clear();
        footer = null;
        if (root instanceof MappingNode mapping) {
            footer = mapping.getEndComments();
            readComments(mapping, "");
        }
    }

    private void readComments(MappingNode node, String prefix) {
        for (NodeTuple tuple : node.getValue()) {
            if (!(tuple.getKeyNode() instanceof ScalarNode key)) {
                continue;
            }
            String path = prefix + key.getValue();
            List<String> lines = new ArrayList<>();
            for (CommentLine line : empty(key.getBlockComments())) {
                String value = line.getValue();
                lines.add(line.getCommentType() == CommentType.BLANK_LINE ? null
                        : value.startsWith(" ") ? value.substring(1) : value);
            }
            setComments(path, lines);
            Node value = tuple.getValueNode();
            if (!empty(key.getInLineComments()).isEmpty() || !empty(value.getInLineComments()).isEmpty()) {
                inline.put(path, new Inline(key.getInLineComments(), value.getInLineComments()));
            }
            if (value instanceof MappingNode mapping) {
                readComments(mapping, path + ".");
            }
        }
    }

    private static List<CommentLine> empty(List<CommentLine> lines) {
        return lines == null ? List.of() : lines;
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** The YAML text; "" when there is nothing in it. */
    public String saveToString() {
        if (getKeys(false).isEmpty()) {
            return "";
        }
        DumperOptions options = dumperOptions();
        Representer representer = new Representer(options);
        Node root = node(this, "", representer);
        root.setEndComments(footer);
        StringWriter out = new StringWriter();
        new Yaml(representer, options).serialize(root, out);
        return out.toString();
    }

    /** The node of a value; a section becomes a mapping whose keys carry their comments (path = its prefix). */
    private Node node(Object value, String path, Representer representer) {
        if (!(value instanceof ConfigurationSection section)) {
            return representer.represent(value);
        }
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Node keyNode = representer.represent(key);
            List<CommentLine> block = new ArrayList<>();
            for (String line : section.getComments(key)) {
                block.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, line.isEmpty() ? "" : " " + line, CommentType.BLOCK));
            }
            keyNode.setBlockComments(block);
            Node valueNode = node(section.get(key), path + key + ".", representer);
            // Inline comments stay in this map by path, apart from the sections, so a key removed
            // with set(path, null) and later set again gets its old inline comment back; Bukkit
            // drops it with the key.
            Inline comments = inline.get(path + key);
            if (comments != null) {
                keyNode.setInLineComments(comments.key());
                valueNode.setInLineComments(comments.value());
            }
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    private static DumperOptions dumperOptions() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        // Long strings stay on one line here; Bukkit's dumper wraps them at its default width of
        // 80 columns.
        options.setSplitLines(false);
        options.setProcessComments(true);
        return options;
    }

    private record Inline(List<CommentLine> key, List<CommentLine> value) {
    }

    /** SnakeYAML's safe constructor, opened up to build the values of a composed document. */
    private static final class Builder extends SafeConstructor {

        /**
         * A map with a "==" type key stays a plain section here, where Bukkit's constructor turns
         * it into a ConfigurationSerializable object.
         */
        Builder(LoaderOptions options) {
            super(options);
        }

        Object build(Node root) {
            return constructDocument(root);
        }
    }
}
