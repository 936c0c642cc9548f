/*
 * Moves plugin jars through a fixed pipeline under the data folder. A jar is downloaded to
 * temp/<name>.part and validated, then either parked in the staging folder as an update or moved
 * straight into the plugins folder as a new plugin from a search. applyStaged later moves every
 * parked jar into the plugins folder, and rollback re-parks a copy from backups/ so it takes the
 * same path. Public operations report failure as a short string and success as null instead of
 * throwing; a failed step deletes its .part file, and cleanTemp sweeps any that remain.
 */
package de.garberel.plugmaster.core;

import de.garberel.plugmaster.core.model.UpdateCandidate;
import de.garberel.plugmaster.core.platform.PlatformAdapter;
import de.garberel.plugmaster.core.util.Hashing;
import de.garberel.plugmaster.core.util.Http;
import de.garberel.plugmaster.core.util.MiniYaml;
import de.garberel.plugmaster.core.util.Versions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Staging and activation of downloaded updates.
 *
 * <h3>Zero-risk model</h3>
 * Updates <b>never</b> go directly into the plugins folder. Every file is
 * first fully downloaded to {@code temp/} in the data folder, then validated
 * (zip, checksum, plugin name in the descriptor). Only then does it land in
 * the staging folder, from where {@link #applyStaged()} moves it into the
 * plugins folder.
 *
 * <p>Additional protection: an update naming a different plugin than installed
 * (wrong match) is discarded instead of overwriting the wrong plugin's file.
 */
public final class Installer {

    private final PlatformAdapter platform;
    private final Http http;
    /**
     * Supplies maxDownloadBytes, the size cap passed to every download.
     */
    private final UpdaterConfig config;

    public Installer(PlatformAdapter platform, Http http, UpdaterConfig config) {
        this.platform = platform;
        this.http = http;
        this.config = config;
    }

    /**
     * Whether this update is already parked, so files that are already
     * waiting need not be fetched again. Accepts a staged file with the same
     * hash or at least the same version as the advertised one.
     */
    public boolean isStaged(UpdateCandidate candidate) {
        // The staged file is looked up under the installed plugin's file name, the same name
        // install() moves it to.
        Path staged = platform.stagingFolder().resolve(candidate.plugin().fileName());
        if (!Files.isRegularFile(staged)) {
            return false;
        }
        String expected = candidate.expectedHash();
        // A matching hash settles it. If no hash is advertised, the hashes differ, or hashing
        // fails and hashQuietly yields null, the descriptor version decides instead.
        if (expected != null && expected.equalsIgnoreCase(hashQuietly(staged, candidate.hashAlgorithm()))) {
            return true;
        }
        String stagedVersion = versionOf(staged);
        // Counts as staged unless Versions.isNewer reports the advertised version as newer than
        // the staged one; a jar without a readable version never counts.
        return stagedVersion != null
                && !Versions.isNewer(candidate.newVersion(), stagedVersion);
    }

    private String hashQuietly(Path file, String algorithm) {
        try {
            return hash(file, algorithm);
        } catch (IOException e) {
            return null;
        }
    }

    private String hash(Path file, String algorithm) throws IOException {
        // SHA-256 is matched case-insensitively; any other algorithm name, including null, goes to
        // Hashing.sha1.
        return "SHA-256".equalsIgnoreCase(algorithm)
                ? Hashing.sha256(file)
                : Hashing.sha1(file);
    }

    /**
     * Missing descriptors and read errors both yield null, so callers cannot tell them apart.
     */
    private String versionOf(Path jar) {
        try {
            Map<String, Object> descriptor = PluginScanner.descriptorOf(jar, platform.serverType());
            return descriptor == null ? null : MiniYaml.string(descriptor, "version", null);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Downloads and stages one update.
     *
     * @return {@code null} on success, otherwise a short reason for failure
     */
    public String install(UpdateCandidate candidate) {
        // Blocked candidates are refused before anything touches the disk, with a generic reason
        // when none is given.
        if (!candidate.downloadable()) {
            return candidate.blockedReason() == null ? "no download available" : candidate.blockedReason();
        }

        Path staging = platform.stagingFolder();
        Path plugins = platform.pluginsFolder();
        // Both paths are made absolute and normalised before comparing, so a relative path or one
        // like plugins/./ that names the same folder is caught too.
        if (staging.toAbsolutePath().normalize().equals(plugins.toAbsolutePath().normalize())) {
            // A config slip must not turn the updater into a loose-files storm.
            return "staging folder points at the plugins folder, aborted";
        }

        Path temp = null;
        try {
            Files.createDirectories(staging);
            Path tempFolder = platform.dataFolder().resolve("temp");
            Files.createDirectories(tempFolder);

            String fileName = candidate.plugin().fileName();
            // The .part suffix is what cleanTemp matches, and two installs of the same file name
            // share this temp path.
            temp = tempFolder.resolve(fileName + ".part");

            // A failure here throws IOException, which lands in the catch below and deletes the
            // partial file.
            http.download(candidate.downloadUrl(), temp, config.maxDownloadBytes);

            // Validation comes before the backup, so a rejected download leaves the existing
            // backup untouched.
            String problem = validate(temp, candidate);
            if (problem != null) {
                deleteQuietly(temp);
                return problem;
            }

            // Back up the current file before the new one is staged.
            backupCurrent(candidate.plugin().file());

            // REPLACE_EXISTING lets a newer download replace a jar already parked under the same
            // name.
            Files.move(temp, staging.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException e) {
            if (temp != null) {
                deleteQuietly(temp);
            }
            // Some IOExceptions carry no message; toString keeps the reason non-null, since null
            // would mean success to the caller.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /**
     * Keeps one backup jar per file name in {@code backups/} in the data
     * folder. {@link #rollback(String)} parks it back in the staging folder.
     */
    private void backupCurrent(Path running) {
        // There is nothing to back up when the path is null or not a regular file, and the update
        // goes ahead without a backup.
        if (running == null || !Files.isRegularFile(running)) {
            return;
        }
        try {
            Path backups = platform.dataFolder().resolve("backups");
            Files.createDirectories(backups);
            // Backups are keyed only by file name, so each update overwrites the previous one, and
            // only the jar from before the latest update can be restored.
            Files.copy(running, backups.resolve(running.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // No backup is no reason to block the update itself - but say it.
            platform.warn("Could not back up " + running.getFileName()
                    + " before the update: " + e.getMessage());
        }
    }

    /**
     * Parks the backup jar of a plugin in the staging folder - it is applied
     * like any other update.
     *
     * @return {@code null} on success, otherwise a short reason
     */
    public String rollback(String pluginName) {
        Path backups = platform.dataFolder().resolve("backups");
        if (!Files.isDirectory(backups)) {
            return "no backups yet - one is kept from the next update on";
        }
        Path match = null;
        // The first .jar whose descriptor name, or its id when the name is absent, equals
        // pluginName ignoring case is chosen; directory listing order decides if two jars match.
        try (Stream<Path> files = Files.list(backups)) {
            for (Path jar : (Iterable<Path>) files::iterator) {
                if (!jar.getFileName().toString().endsWith(".jar")) {
                    continue;
                }
                Map<String, Object> descriptor = PluginScanner.descriptorOf(jar, platform.serverType());
                String name = descriptor == null ? null : MiniYaml.string(descriptor, "name", null);
                if (name == null && descriptor != null) {
                    name = MiniYaml.string(descriptor, "id", null);
                }
                if (name != null && name.equalsIgnoreCase(pluginName)) {
                    match = jar;
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            // The catch wraps the whole loop, so an exception from reading any one jar ends the
            // search with this reason.
            return "backups could not be read: " + e.getMessage();
        }
        if (match == null) {
            return "no backup of " + pluginName;
        }
        try {
            Path staging = platform.stagingFolder();
            Files.createDirectories(staging);
            // Copied rather than moved, so the backup stays in place; the staged copy is later
            // applied by applyStaged like any other update.
            Files.copy(match, staging.resolve(match.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException e) {
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /**
     * Version of the backup jar of a plugin, for display.
     * {@code "?"} when there is no backup or it contains no version.
     */
    public String backupVersion(String pluginName) {
        Path backups = platform.dataFolder().resolve("backups");
        // A missing backups folder makes Files.list throw, which lands in the catch and yields
        // '?'.
        try (Stream<Path> files = Files.list(backups)) {
            for (Path jar : (Iterable<Path>) files::iterator) {
                Map<String, Object> descriptor = PluginScanner.descriptorOf(jar, platform.serverType());
                // Only the descriptor name is compared, ignoring case, and the first hit wins.
                if (descriptor != null && pluginName.equalsIgnoreCase(
                        MiniYaml.string(descriptor, "name", ""))) {
                    return MiniYaml.string(descriptor, "version", "?");
                }
            }
        } catch (IOException | RuntimeException e) {
            // No backups or unreadable: a "?" in the list is enough.
        }
        return "?";
    }

    /**
     * Downloads a jar from the search and puts it into the plugins folder.
     *
     * <p>Unlike {@link #install} this does not overwrite anything: the target
     * file must not exist yet, and a plugin that is already installed is
     * refused.
     *
     * @return {@code null} on success, otherwise a short reason
     */
    public String installNew(String url, String fileName, String expectedHash,
                             String algorithm, Collection<String> alreadyInstalled) {
        // A name containing / or \ is refused, so the source cannot direct the file into a
        // subfolder path such as sub/x.jar.
        if (fileName == null || fileName.isEmpty()
                || fileName.contains("/") || fileName.contains("\\")) {
            return "the file name the source gave is not usable";
        }
        Path plugins = platform.pluginsFolder();
        Path target = plugins.resolve(fileName);
        // An existing file is never overwritten here; REPLACE_EXISTING on the final move only
        // matters if a file appears under that name during the download.
        if (Files.exists(target)) {
            return fileName + " already lies in the plugins folder";
        }

        Path temp = null;
        try {
            Path tempFolder = platform.dataFolder().resolve("temp");
            Files.createDirectories(tempFolder);
            temp = tempFolder.resolve(fileName + ".part");

            http.download(url, temp, config.maxDownloadBytes);

            String problem = validateJar(temp, expectedHash, algorithm);
            if (problem != null) {
                deleteQuietly(temp);
                return problem;
            }

            // There is no expected name to compare against, unlike install, so only the presence
            // of a name is checked.
            String name = pluginNameOf(temp);
            if (name == null) {
                deleteQuietly(temp);
                return "the download carries no plugin name, so it is not a plugin jar";
            }
            // Both sides go through PluginScanner.normalizeName; on a match the reply names the
            // installed entry so the user can update it instead.
            for (String installed : alreadyInstalled) {
                if (PluginScanner.normalizeName(installed).equals(PluginScanner.normalizeName(name))) {
                    deleteQuietly(temp);
                    return name + " is already installed - use /pm update install "
                            + installed + " to update it instead";
                }
            }

            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            return null;
        } catch (IOException e) {
            if (temp != null) {
                deleteQuietly(temp);
            }
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    private String pluginNameOf(Path jar) {
        try {
            Map<String, Object> descriptor = PluginScanner.descriptorOf(jar, platform.serverType());
            return descriptor == null ? null : MiniYaml.string(descriptor, "name", null);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Returns an error message or {@code null} if everything is fine. */
    private String validate(Path file, UpdateCandidate candidate) throws IOException {
        String problem = validateJar(file, candidate.expectedHash(), candidate.hashAlgorithm());
        if (problem != null) {
            return problem;
        }
        return checkIdentity(file, candidate);
    }

    /**
     * Shared checks: size, real zip, recorded checksum. Used for updates
     * and for downloads from the search alike.
     */
    private String validateJar(Path file, String expectedHash, String algorithm) throws IOException {
        // Too small or not a zip = download error page, no plugin.
        long size = Files.size(file);
        // A file under 1024 bytes is taken as an error response; e.g. a 512-byte body is refused
        // with its size in the reason.
        if (size < 1024L) {
            return "download is only " + size + " bytes, that is not a jar";
        }
        byte[] magic = new byte[4];
        try (InputStream in = Files.newInputStream(file)) {
            // The file must start with the letters P and K of the zip signature; a read that
            // returns fewer than four bytes is refused as well.
            if (in.read(magic) != 4 || magic[0] != 'P' || magic[1] != 'K') {
                return "download is not a zip/jar (probably an error page)";
            }
        }

        // With no expected hash the checksum step is skipped, and size plus signature are the only
        // checks.
        if (expectedHash != null) {
            String actual = hash(file, algorithm);
            // Hex case is ignored, and a mismatch reports both values.
            if (!expectedHash.equalsIgnoreCase(actual)) {
                return "checksum mismatch (expected " + expectedHash + ", got " + actual + ")";
            }
        }
        return null;
    }

    /** The jar must really contain the update target - guards the file name. */
    private String checkIdentity(Path file, UpdateCandidate candidate) {
        // The installed plugin's name is the expected one; both names are normalised before
        // comparing, so a jar carrying another plugin is discarded even if its file name fits.
        String expected = candidate.plugin().name();
        Map<String, Object> descriptor;
        try {
            descriptor = PluginScanner.descriptorOf(file, platform.serverType());
        } catch (IOException | RuntimeException e) {
            return "jar not readable (" + e.getMessage() + ")";
        }
        if (descriptor == null) {
            return "jar contains no plugin descriptor (plugin.yml/bungee.yml/velocity-plugin.json)";
        }
        String actual = MiniYaml.string(descriptor, "name", null);
        if (actual == null) {
            return "jar contains no plugin name";
        }
        if (!PluginScanner.normalizeName(actual).equals(PluginScanner.normalizeName(expected))) {
            return "jar contains '" + actual + "' instead of '" + expected + "' - wrong match, discarded";
        }
        return null;
    }

    /**
     * Removes leftover {@code *.part} files from previous runs - temp is
     * meant to be volatile.
     */
    public void cleanTemp() {
        Path tempFolder = platform.dataFolder().resolve("temp");
        if (!Files.isDirectory(tempFolder)) {
            return;
        }
        // Only *.part files are removed; anything else in temp stays.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(tempFolder, "*.part")) {
            for (Path leftover : stream) {
                deleteQuietly(leftover);
            }
        } catch (IOException e) {
            platform.warn("temp folder could not be cleaned up: " + e.getMessage());
        }
    }

    /**
     * Moves all staged updates into the plugins folder. Files that cannot be
     * moved stay parked for the next attempt.
     *
     * @return number of applied updates
     */
    public int applyStaged() {
        Path staging = platform.stagingFolder();
        if (!Files.isDirectory(staging)) {
            return 0;
        }
        int applied = 0;
        // Only *.jar files are applied, each under its own file name, replacing any jar of that
        // name in the plugins folder.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(staging, "*.jar")) {
            for (Path staged : stream) {
                Path target = platform.pluginsFolder().resolve(staged.getFileName().toString());
                try {
                    // A failed move is not counted and the file stays in staging for the next
                    // call; one failure does not stop the remaining files.
                    Files.move(staged, target, StandardCopyOption.REPLACE_EXISTING);
                    platform.info("update applied: " + target.getFileName());
                    applied++;
                } catch (IOException e) {
                    platform.warn("could not replace " + staged.getFileName()
                            + " (" + e.getMessage() + "). The file stays parked and will be retried on the next start.");
                }
            }
        } catch (IOException e) {
            // If the listing itself fails, the count reached so far is still returned.
            platform.error("parked updates could not be read", e);
        }
        return applied;
    }

    private void deleteQuietly(Path file) {
        try {
            // deleteIfExists turns a file that is already gone into a no-op.
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // Not worth reporting: leftovers are removed by cleanTemp().
        }
    }
}
