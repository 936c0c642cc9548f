/* Stand-in for the Bukkit API (not served by Maven Central): the contents of a plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors;
    private final String description;
    private final String website;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<String, Object> map;
        try {
            map = new Yaml().load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException("plugin.yml is not valid YAML", e);
        }
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new InvalidDescriptionException("plugin.yml needs a name and a main class", null);
        }
        name = String.valueOf(map.get("name"));
        // A plugin.yml without a version gets an empty string in this stub, unlike Bukkit, which
        // rejects it with InvalidDescriptionException.
        version = String.valueOf(map.getOrDefault("version", ""));
        main = String.valueOf(map.get("main"));
        authors = list(map.get("authors"));
        // Here "author" counts only when "authors" is absent or empty, whereas Bukkit lists the
        // "author" entry and the "authors" entries together.
        if (authors.isEmpty()) {
            authors.addAll(list(map.get("author")));
        }
        description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        website = map.get("website") == null ? null : String.valueOf(map.get("website"));
        depend = list(map.get("depend"));
        softDepend = list(map.get("softdepend"));
        commands = new LinkedHashMap<>();
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> details = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> detail : ((Map<?, ?>) entry.getValue()).entrySet()) {
                        details.put(String.valueOf(detail.getKey()), detail.getValue());
                    }
                }
                commands.put(String.valueOf(entry.getKey()), details);
            }
        }
    }

    private static List<String> list(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                out.add(String.valueOf(item));
            }
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return out;
    }

    /** Aliases of a declared command, as a list whether plugin.yml gives one or several. */
    public static List<String> aliases(Map<String, Object> command) {
        return list(command.get("aliases"));
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }

    public String getDescription() {
        return description;
    }

    public String getWebsite() {
        return website;
    }

    public List<String> getDepend() {
        return Collections.unmodifiableList(depend);
    }

    public List<String> getSoftDepend() {
        return Collections.unmodifiableList(softDepend);
    }

    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }
}
