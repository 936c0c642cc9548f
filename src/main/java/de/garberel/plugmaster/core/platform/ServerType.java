/*
 * Lists the supported servers. Each has a display name, whether it is a proxy, the descriptor file
 * name its plugin jars carry, and an ordered list of plugin families it can run. The constants are
 * fixed at class load and read only through the accessors.
 */
package de.garberel.plugmaster.core.platform;

import java.util.Arrays;
import java.util.List;

/**
 * All server platforms this module set supports.
 *
 * <p>The {@link #loaders()} hierarchy determines for which server family a
 * plugin is relevant: a plugin that lists {@code paper}, {@code spigot} and
 * {@code bukkit} as loaders works on all three, an update for it on Purpur as well.
 */
public enum ServerType {

    /**
     * Loader lists go from the server itself outward: PURPUR includes paper, spigot and bukkit, so
     * a plugin published only for paper still counts on Purpur, while BUKKIT accepts only bukkit.
     */
    BUKKIT("Bukkit", false, "plugin.yml", "bukkit"),
    SPIGOT("Spigot", false, "plugin.yml", "spigot", "bukkit"),
    PAPER("Paper", false, "plugin.yml", "paper", "spigot", "bukkit"),
    PURPUR("Purpur", false, "plugin.yml", "purpur", "paper", "spigot", "bukkit"),
    FOLIA("Folia", false, "plugin.yml", "folia", "paper", "spigot", "bukkit"),
    /**
     * Proxies set the proxy flag and read their own descriptor files. Their loader lists share no
     * entry with the game servers, so a bukkit plugin never matches them.
     */
    BUNGEECORD("BungeeCord", true, "bungee.yml", "bungeecord"),
    WATERFALL("Waterfall", true, "bungee.yml", "waterfall", "bungeecord"),
    VELOCITY("Velocity", true, "velocity-plugin.json", "velocity");

    private final String displayName;
    private final boolean proxy;
    private final String descriptorFile;
    private final List<String> loaders;

    ServerType(String displayName, boolean proxy, String descriptorFile, String... loaders) {
        this.displayName = displayName;
        this.proxy = proxy;
        this.descriptorFile = descriptorFile;
        // Arrays.asList gives a fixed-size list over the varargs array, so the list returned by
        // loaders() cannot grow or shrink.
        this.loaders = Arrays.asList(loaders);
    }

    public String displayName() {
        return displayName;
    }

    public boolean isProxy() {
        return proxy;
    }

    /** The plugin families this server also runs (from most specific to most generic). */
    public List<String> loaders() {
        return loaders;
    }

    /** Name of the descriptor file inside plugin jars on this platform. */
    public String descriptorFile() {
        return descriptorFile;
    }
}
