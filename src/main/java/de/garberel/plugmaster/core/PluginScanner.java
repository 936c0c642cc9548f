/*
 * Turns the jars in the platform's plugins folder into a name-sorted list of plugin records. scan
 * walks the folder and checks each jar's size and modification time against a per-instance cache
 * keyed by file name. It calls read only for new or changed jars, and read gets its parsed
 * descriptor from descriptorOf, which opens the jar as a zip and has readEntry try one descriptor
 * file name after another. The cache is the only state kept between calls and is swapped whole at
 * the end of each complete scan. normalizeName is a standalone helper for comparing names across
 * naming styles.
 */
package de.garberel.plugmaster.core;

import de.garberel.plugmaster.core.model.InstalledPlugin;
import de.garberel.plugmaster.core.platform.PlatformAdapter;
import de.garberel.plugmaster.core.platform.ServerType;
import de.garberel.plugmaster.core.util.Hashing;
import de.garberel.plugmaster.core.util.Json;
import de.garberel.plugmaster.core.util.MiniYaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Builds the list of plugins installed on this server by scanning the plugins
 * folder.
 *
 * <p>Each candidate jar is opened as a zip and its descriptor file read straight
 * out of the archive stream. Only that one entry is read into memory; nothing is
 * extracted to disk.</p>
 *
 * <p>Results are cached by file name together with the file's size and last
 * modified time. A jar that has not changed since the previous scan is not
 * opened again, which keeps repeated scans cheap on servers with many plugins.
 * Any change to the file invalidates its entry and forces a fresh read.</p>
 */
public final class PluginScanner {

    private final PlatformAdapter platform;
    /**
     * Keyed by bare file name rather than full path, so entries only make sense for the one folder
     * the platform reports; each complete scan rebuilds it.
     */
    private final Map<String, Cached> cache = new HashMap<>();

    public PluginScanner(PlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * A scanned jar together with the file attributes it was read under.
     *
     * <p>If the size and modification time still match the file on disk, the jar
     * has not changed and the plugin is returned without reading it again.</p>
     */
    private static final class Cached {
        final long size;
        final long modified;
        final InstalledPlugin plugin;

        Cached(long size, long modified, InstalledPlugin plugin) {
            this.size = size;
            this.modified = modified;
            this.plugin = plugin;
        }

        /**
         * Both values must match exactly, so a change to either one in any direction counts as a
         * changed jar.
         */
        boolean stillValid(long size, long modified) {
            return this.size == size && this.modified == modified;
        }
    }

    /**
     * Enumerates the jars in the plugins folder and resolves those that carry a
     * descriptor into {@link InstalledPlugin} records.
     *
     * <p>A missing folder is reported as a warning and yields an empty list.
     * Each jar is read only when it is new to the cache or has changed since it
     * was last seen.
     *
     * @return the installed plugins, sorted by name without regard to case
     */
    public List<InstalledPlugin> scan() {
        List<InstalledPlugin> found = new ArrayList<>();
        Path folder = platform.pluginsFolder();
        if (!Files.isDirectory(folder)) {
            platform.warn("plugins folder not found: " + folder);
            return found;
        }

        // Built separately instead of editing cache in place, so entries for jars that are gone
        // never survive, and a failed enumeration leaves the previous cache untouched.
        Map<String, Cached> fresh = new HashMap<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path jar : stream) {
                // The *.jar glob matches names only, so a directory whose name ends in .jar is
                // also returned and has to be filtered out here.
                if (!Files.isRegularFile(jar)) continue;

                String key = jar.getFileName().toString();
                long size;
                long modified;
                // Size and time are read before the cache lookup because they decide whether a
                // cached record is reused; if they fail, the jar never reaches fresh, so its old
                // cache entry is dropped too.
                try {
                    size = Files.size(jar);
                    modified = Files.getLastModifiedTime(jar).toMillis();
                } catch (IOException e) {
                    platform.warn("jar not readable, skipping: " + key + " (" + e.getMessage() + ")");
                    continue;
                }

                // An unchanged file keeps its cached record; anything else is read
                // from the jar itself.
                Cached hit = cache.get(key);
                // Example: a jar last seen at 1200 bytes and modified at 1000 ms is reused only if
                // it still reports exactly 1200 and 1000; otherwise read opens it again.
                InstalledPlugin plugin = (hit != null && hit.stillValid(size, modified)) ? hit.plugin : read(jar);

                // Jars that produced no plugin are not cached and are read again
                // on the next scan.
                if (plugin == null) continue;
                found.add(plugin);
                fresh.put(key, new Cached(size, modified, plugin));
            }
        } catch (IOException e) {
            // On a failed enumeration the jars gathered so far are returned unsorted and the old
            // cache is kept, because the clear and sort below are never reached.
            platform.error("plugins folder could not be read", e);
            return found;
        }
        // Replace the cache with this enumeration so jars deleted from the folder
        // drop out as well.
        cache.clear();
        cache.putAll(fresh);

        // Case is ignored, so "essentials", "LuckPerms" and "worldedit" come out in that order.
        found.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return found;
    }

    /**
     * Reads the descriptor out of one jar, returning {@code null} when the file is
     * not a plugin or cannot be read.
     *
     * <p>Both unreadable jars and unreadable descriptors are reported as warnings
     * rather than thrown, so one corrupt file never aborts a scan of the whole
     * folder. A descriptor without a name is treated as no plugin at all.
     *
     * @param jar the jar to read
     * @return the resolved plugin, or {@code null} when nothing usable was found
     */
    private InstalledPlugin read(Path jar) {
        try {
            Map<String, Object> descriptor = descriptorOf(jar, platform.serverType());
            if (descriptor == null) return null; // not a plugin

            // name has no fallback, so a missing name makes the jar count as no plugin, while a
            // missing version only becomes "unknown".
            String name = MiniYaml.string(descriptor, "name", null);
            if (name == null) return null;

            String version = MiniYaml.string(descriptor, "version", "unknown");
            List<String> authors = MiniYaml.stringList(descriptor, "authors");
            // Descriptors may list authors under either key; the single "author" key is consulted
            // only when "authors" yields an empty list.
            if (authors.isEmpty()) authors = MiniYaml.stringList(descriptor, "author");
            String website = MiniYaml.string(descriptor, "website", null);

            // The author list is wrapped read-only before it goes into the record, and the record
            // also carries the hash that Hashing.sha1 computes for the jar.
            return new InstalledPlugin(jar, name, version,
                    Collections.unmodifiableList(authors), website, Hashing.sha1(jar));
        } catch (IOException e) {
            platform.warn("jar not readable, skipping: " + jar.getFileName() + " (" + e.getMessage() + ")");
            return null;
        } catch (RuntimeException e) {
            platform.warn("descriptor unreadable, skipping: " + jar.getFileName());
            return null;
        }
    }

    /** All descriptor files a plugin may carry, tried in this order after the platform's own. */
    private static final List<String> DESCRIPTORS = Collections.unmodifiableList(Arrays.asList(
            "plugin.yml", "bungee.yml", "velocity-plugin.json"));

    /**
     * Finds and parses the descriptor inside a jar without extracting anything to
     * disk.
     *
     * <p>The descriptor matching {@code serverType} is looked for first; on a miss
     * every known descriptor file is tried, so a jar carrying both a
     * {@code plugin.yml} and a {@code velocity-plugin.json} is still recognized.
     * The entry is streamed and parsed in place.
     *
     * @param jar        the jar to inspect
     * @param serverType the platform whose descriptor is preferred
     * @return the parsed descriptor, or {@code null} when no descriptor is present
     * @throws IOException when the jar or the descriptor entry cannot be read
     */
    public static Map<String, Object> descriptorOf(Path jar, ServerType serverType) throws IOException {
        // Try-with-resources closes the zip on every path out, including when a readEntry
        // IOException propagates to the caller.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // Prefer the descriptor for the current platform, but fall back to any
            // known one: a hybrid plugin may carry more than a single file.
            String primary = serverType.descriptorFile();
            Map<String, Object> descriptor = readEntry(zip, primary);
            if (descriptor != null) return descriptor;
            // Example: with primary "bungee.yml" the entries are tried as bungee.yml, plugin.yml,
            // velocity-plugin.json; the skip avoids reading the primary twice, and a primary not
            // in the list is tried once before all three.
            for (String candidate : DESCRIPTORS) {
                if (candidate.equals(primary)) continue;
                descriptor = readEntry(zip, candidate);
                if (descriptor != null) return descriptor;
            }
            // Reached only when no candidate produced a descriptor.
            return null;
        }
    }

    /**
     * Streams one descriptor entry out of the jar and parses it.
     *
     * <p>JSON descriptors only count when they carry a name or an id; the id is
     * then used as the name. YAML descriptors are returned as parsed.
     *
     * @param zip       the opened jar
     * @param entryName the descriptor file name to look up
     * @return the parsed descriptor, or {@code null} when the entry is absent or
     *         does not count as a descriptor
     * @throws IOException when the entry cannot be read
     */
    private static Map<String, Object> readEntry(ZipFile zip, String entryName) throws IOException {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) return null;
        // The whole entry is collected as text before parsing, decoded as UTF-8 whatever the
        // platform's default charset is.
        StringBuilder sb = new StringBuilder();
        try (InputStream in = zip.getInputStream(entry);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            char[] buf = new char[4096];
            int n;
            while ((n = reader.read(buf)) > 0) sb.append(buf, 0, n);
        }
        // The parser is chosen by the entry name's extension alone, and every non-.json entry is
        // returned from MiniYaml without the name check below.
        if (!entryName.endsWith(".json")) return MiniYaml.parse(sb.toString());
        // The Velocity descriptor is JSON, not YAML. The "id" key stands in when
        // "name" is absent.
        final Map<String, Object> descriptor = Json.asMap(Json.parse(sb.toString()));
        if (descriptor == null) return null;
        Object name = descriptor.get("name");
        // A blank name counts as missing: {"id":"myplugin","name":"  "} gets its name replaced by
        // "myplugin", while {"version":"1"}, which has neither key, is rejected.
        if (name == null || name.toString().trim().isEmpty()) {
            Object id = descriptor.get("id");
            if (id == null) return null; // not a usable descriptor
            descriptor.put("name", id);
        }
        return descriptor;
    }

    /**
     * Reduces a plugin name to a form that is equal across the different styles
     * plugins and hosting services use.
     *
     * <p>The name is lower-cased and stripped of everything but letters and
     * digits, so {@code "WorldEdit"}, {@code "worldedit"} and {@code "world-edit"}
     * all reduce to {@code "worldedit"} and compare equal.
     *
     * @param name the plugin name as declared or displayed
     * @return the normalized form, empty when the name is {@code null}
     */
    public static String normalizeName(String name) {
        if (name == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so accented
            // letters survive; a name made only of punctuation, such as "--", reduces to an empty
            // string.
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString();
    }
}
