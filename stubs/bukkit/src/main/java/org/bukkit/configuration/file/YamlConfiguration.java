/*
 * Stand-in for the Bukkit API (not served by Maven Central): a YAML file read into nested maps
 * with dotted paths ("a.b"), defaults that can be copied in, and saving with a header comment.
 * snakeyaml does the reading and writing.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    /** Reads a file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                // Comments in the file are dropped here; Bukkit by default keeps them for the next
                // save.
                Object loaded = new Yaml().load(reader);
                if (loaded instanceof Map<?, ?> map) {
                    copy(map, "", config.values);
                }
            } catch (IOException | RuntimeException e) {
                // Bukkit logs a load failure at SEVERE; this stub only warns.
                java.util.logging.Logger.getLogger("Minecraft").warning("Cannot load " + file + ": " + e);
            }
        }
        return config;
    }

    private static void copy(Map<?, ?> from, String prefix, Map<String, Object> into) {
        for (Map.Entry<?, ?> entry : from.entrySet()) {
            String path = prefix + entry.getKey();
            if (entry.getValue() instanceof Map<?, ?> child) {
                copy(child, path + ".", into);
            } else {
                into.put(path, entry.getValue());
            }
        }
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    public boolean isSet(String path) {
        return values.containsKey(path);
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    /**
     * A path that names a section gives null here, because the values hold only leaves; Bukkit
     * returns the ConfigurationSection.
     */
    public Object get(String path) {
        return values.containsKey(path) ? values.get(path) : defaults.get(path);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    /** Writes the values (with the defaults when copyDefaults is on) below the header. */
    public void save(File file) throws IOException {
        if (options.copyDefaults()) {
            defaults.forEach(values::putIfAbsent);
        }
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Map<String, Object> node = tree;
            String[] keys = entry.getKey().split("\\.");
            for (int i = 0; i < keys.length - 1; i++) {
                Object child = node.get(keys[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    node.put(keys[i], child);
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> next = (Map<String, Object>) child;
                node = next;
            }
            node.put(keys[keys.length - 1], entry.getValue());
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        if (file.getParentFile() != null) {
            Files.createDirectories(file.getParentFile().toPath());
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (options.header() != null) {
                for (String line : options.header().split("\n", -1)) {
                    writer.write(line.isEmpty() ? "#\n" : "# " + line + "\n");
                }
            }
            new Yaml(dumper).dump(tree, writer);
        }
    }
}
