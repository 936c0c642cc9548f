/*
 * Immutable snapshot of one loaded plugin as /pm list and /pm info show it.
 */
package de.garberel.plugmaster.core.control;

import java.util.List;

/** What a {@link PluginController} reports about a plugin. */
public final class PluginInfo {

    private final String name;
    private final String version;
    private final List<String> authors;
    private final String description;
    private final String website;
    private final boolean enabled;
    private final List<String> commands;
    private final List<String> dependencies;
    private final List<String> softDependencies;

    public PluginInfo(String name, String version, List<String> authors, String description, String website,
                      boolean enabled, List<String> commands, List<String> dependencies,
                      List<String> softDependencies) {
        this.name = name;
        this.version = version;
        this.authors = authors;
        this.description = description;
        this.website = website;
        this.enabled = enabled;
        this.commands = commands;
        this.dependencies = dependencies;
        this.softDependencies = softDependencies;
    }

    public String name() {
        return name;
    }

    public String version() {
        return version;
    }

    public List<String> authors() {
        return authors;
    }

    public String description() {
        return description;
    }

    public String website() {
        return website;
    }

    public boolean enabled() {
        return enabled;
    }

    public List<String> commands() {
        return commands;
    }

    public List<String> dependencies() {
        return dependencies;
    }

    public List<String> softDependencies() {
        return softDependencies;
    }
}
