/*
 * Reads the updater's settings once from a YAML file in the data folder into final public fields.
 * load makes sure the folder and file exist, copying the bundled default on first use, then parses
 * the text with MiniYaml and hands the map to the private constructor, which applies defaults and
 * clamps ranges. channels expands the single configured channel into the set of allowed channels,
 * and isIgnored checks plugin or file names against a lower-cased ignore set that always holds
 * this plugin's own name.
 */
package de.garberel.plugmaster.core;

import de.garberel.plugmaster.core.util.MiniYaml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The options that govern a run, read from {@code config.yml} in the plugin's
 * data folder.
 *
 * <p>Every switch has a safe default: automatic downloads are off, only stable
 * releases are installed, and the game version is enforced. Edits to the file
 * survive, because the file is only copied in when it does not exist yet.</p>
 */
public final class UpdaterConfig {

    public final boolean checkOnStartup;
    /** Hours between background checks, never negative. */
    public final int checkIntervalHours;
    public final boolean autoDownload;
    /** Release channels that may be installed, always including the stable "release". */
    public final Set<String> allowedChannels;
    public final boolean strictGameVersion;
    public final boolean notifyAdminsOnJoin;
    /** Plugin names and file names that are never touched, compared lower-case. */
    public final Set<String> ignored;
    public final boolean modrinthEnabled;
    public final boolean modrinthBulkCheck;
    public final boolean hangarEnabled;
    /** Whether Hangar results must match the plugin's author. */
    public final boolean hangarRequireAuthorMatch;
    public final int timeoutSeconds;
    public final long maxDownloadBytes;

    /** Interactive downloader; off by default. */
    public final boolean downloaderEnabled;
    /** Number of search results the downloader uses, between 1 and 20. */
    public final int downloaderResults;

    private UpdaterConfig(Map<String, Object> c) {
        checkOnStartup      = MiniYaml.bool   (c, "check-on-startup", true);
        // Negative values become 0, e.g. -3 turns into 0; a missing key gives 12.
        checkIntervalHours  = Math.max(0, MiniYaml.integer(c, "check-interval-hours", 12));
        autoDownload        = MiniYaml.bool   (c, "auto-download", false);
        allowedChannels     = channels(MiniYaml.string(c, "channel", "release"));
        strictGameVersion   = MiniYaml.bool   (c, "strict-game-version", true);
        notifyAdminsOnJoin  = MiniYaml.bool   (c, "notify-admins-on-join", true);
        modrinthEnabled     = MiniYaml.bool   (c, "modrinth.enabled", true);
        modrinthBulkCheck   = MiniYaml.bool   (c, "modrinth.bulk-check", true);
        hangarEnabled       = MiniYaml.bool   (c, "hangar.enabled", true);
        hangarRequireAuthorMatch = MiniYaml.bool(c, "hangar.require-author-match", true);
        downloaderEnabled   = MiniYaml.bool   (c, "downloader.enabled", false);
        // Clamp to 1..20.
        downloaderResults   = Math.max(1, Math.min(20, MiniYaml.integer(c, "downloader.search-results", 8)));
        // Values under 5 are raised to 5, e.g. 2 becomes 5; there is no upper limit.
        timeoutSeconds      = Math.max(5, MiniYaml.integer(c, "timeout-seconds", 20));
        // Multiplying by a long literal makes the product long, so large values do not wrap: 200
        // gives 209,715,200 bytes, 4096 gives 4,294,967,296, and 0 or less gives one megabyte.
        maxDownloadBytes    = Math.max(1, MiniYaml.integer(c, "max-download-megabytes", 200)) * 1024L * 1024L;

        ignored = new HashSet<String>();
        // Entries are stored lower-case so contains can match by lower-casing the query;
        // duplicates that differ only in case collapse into one.
        for (String name : MiniYaml.stringList(c, "ignore")) ignored.add(name.toLowerCase(Locale.ROOT));
        ignored.add("plugmaster"); // never touch this plugin itself, whether listed or not
    }

    private static Set<String> channels(String configured) {
        Set<String> allowed = new HashSet<String>();
        // "release" is added unconditionally, so every result allows stable builds.
        allowed.add("release");
        String c = configured.trim().toLowerCase(Locale.ROOT);
        // Channels nest: "beta" allows release and beta, and "alpha" allows all three; trimming
        // and lower-casing make " Beta " count as beta, and any other value, such as "snapshot",
        // leaves only release.
        if (c.equals("beta") || c.equals("alpha")) allowed.add("beta");
        if (c.equals("alpha")) allowed.add("alpha");
        return allowed;
    }

    /**
     * Whether the given plugin name or jar file name is on the ignore list and
     * therefore must be left untouched.
     *
     * <p>Either handle is accepted, so a plugin can be ignored by its display
     * name or by its file name, whichever is more convenient to match.
     *
     * @param pluginName the plugin's display name, may be {@code null}
     * @param fileName   the jar's file name, may be {@code null}
     * @return {@code true} when either handle is ignored
     */
    public boolean isIgnored(String pluginName, String fileName) {
        return contains(pluginName) || contains(fileName);
    }

    /**
     * Whether a single value is on the ignore list, compared without regard to
     * letter case.
     *
     * @param value the name or file name to look up, may be {@code null}
     * @return {@code true} when the value is ignored
     */
    private boolean contains(String value) {
        // A null value is never ignored; the query is lower-cased with the root locale like the
        // stored entries, so "PlugMaster.jar" matches an entry "plugmaster.jar".
        return value != null && ignored.contains(value.toLowerCase(Locale.ROOT));
    }

    /**
     * Loads the options, creating the data folder and the default {@code
     * config.yml} on the first run.
     *
     * <p>The default file ships inside the jar and is only written when no file
     * exists yet, so the user keeps their edits across updates.
     *
     * @param dataFolder the plugin's data folder
     * @return the parsed options
     * @throws IOException when the folder or the default file cannot be created,
     *                     or the file cannot be read
     */
    public static UpdaterConfig load(Path dataFolder) throws IOException {
        Files.createDirectories(dataFolder);
        Path cfg = dataFolder.resolve("config.yml");
        if (!Files.exists(cfg)) {
            // The leading slash makes the lookup relative to the classpath root rather than to
            // this class's package.
            try (InputStream in = UpdaterConfig.class.getResourceAsStream("/config.yml")) {
                if (in == null) throw new IOException("config.yml is missing from the jar");
                // REPLACE_EXISTING keeps the copy from failing if the file appears between the
                // existence check and this write.
                Files.copy(in, cfg, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The whole file is read and decoded as UTF-8 regardless of the platform charset, then
        // parsed in one pass.
        String yaml = new String(Files.readAllBytes(cfg), StandardCharsets.UTF_8);
        return new UpdaterConfig(MiniYaml.parse(yaml));
    }
}
