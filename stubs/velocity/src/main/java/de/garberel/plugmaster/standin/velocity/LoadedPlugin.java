/*
 * Stand-in Velocity proxy (own code, the Velocity proxy is not to be had here): one plug-in as its
 * velocity-plugin.json describes it, with the instance built from its main class and the class
 * loader of its own jar.
 */
package de.garberel.plugmaster.standin.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class LoadedPlugin implements PluginContainer, PluginDescription {

    static final String DESCRIPTOR = "velocity-plugin.json";

    final Path jar;
    final String id;
    final String version;
    final String main;
    URLClassLoader loader;
    Object instance;

    private LoadedPlugin(Path jar, String id, String version, String main) {
        this.jar = jar;
        this.id = id;
        this.version = version;
        this.main = main;
    }

    /** The plug-in a jar describes, or {@code null} when it carries no velocity-plugin.json. */
    static LoadedPlugin describe(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry(DESCRIPTOR);
            if (entry == null) {
                return null;
            }
            JsonObject json;
            try (Reader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new IOException(DESCRIPTOR + " is not a JSON object: " + e.getMessage());
            }
            String id = text(json, "id");
            String main = text(json, "main");
            if (id == null || main == null) {
                throw new IOException(DESCRIPTOR + " names no id or no main class");
            }
            return new LoadedPlugin(jar, id, text(json, "version"), main);
        }
    }

    private static String text(JsonObject json, String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : null;
    }

    @Override
    public PluginDescription getDescription() {
        return this;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Optional<String> getVersion() {
        return Optional.ofNullable(version);
    }
}
