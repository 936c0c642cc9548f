/*
 * Checks how UpdaterConfig.load behaves. On first use it writes a default config.yml into the data
 * folder. It reads later user edits without overwriting the file. It clamps or widens the values
 * it reads. The first test pins every default. The second feeds values outside the allowed range
 * to find each bound, and tries each channel name.
 */
package de.garberel.plugmaster.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterConfigTest {

    @TempDir
    Path data;

    @Test
    void defaultFileIsCopiedOnFirstUseAndEditsAreKept() throws Exception {
        // The PlugMaster folder does not exist yet, so this load has to create both the folder and
        // the file.
        UpdaterConfig defaults = UpdaterConfig.load(data.resolve("PlugMaster"));
        Path file = data.resolve("PlugMaster/config.yml");
        assertTrue(Files.isRegularFile(file));
        assertTrue(defaults.checkOnStartup && defaults.modrinthEnabled && defaults.modrinthBulkCheck
                && defaults.hangarEnabled && defaults.hangarRequireAuthorMatch && defaults.strictGameVersion
                && defaults.notifyAdminsOnJoin);
        assertFalse(defaults.autoDownload || defaults.downloaderEnabled);
        assertEquals(12, defaults.checkIntervalHours);
        assertEquals(8, defaults.downloaderResults);
        assertEquals(20, defaults.timeoutSeconds);
        // The limit is stored in bytes: 200 MB becomes 200 × 1024 × 1024 = 209,715,200.
        assertEquals(200L * 1024 * 1024, defaults.maxDownloadBytes);
        assertEquals(Set.of("release"), defaults.allowedChannels);
        // The default ignore list holds the plug-in's own name, in lower case.
        assertEquals(Set.of("plugmaster"), defaults.ignored);

        // Only some keys are written. Keys left out keep their defaults, which is why
        // modrinthEnabled is still true below. "yes" must count as true, and the "# one by one"
        // comment after false must be ignored.
        Files.writeString(file, "auto-download: yes\nmodrinth:\n  bulk-check: false # one by one\n"
                + "downloader:\n  enabled: true\nignore:\n  - WorldEdit\n  - 'Old Plugin.jar'\n");
        UpdaterConfig edited = UpdaterConfig.load(data.resolve("PlugMaster"));
        assertTrue(edited.autoDownload && edited.downloaderEnabled && edited.modrinthEnabled);
        assertFalse(edited.modrinthBulkCheck);
        // Matching ignores case and works on either the plugin name or the jar file name, with
        // null allowed on the other side. The plug-in's own name stays ignored even though the
        // rewritten list no longer contains it.
        assertTrue(edited.isIgnored("worldedit", null) && edited.isIgnored(null, "old plugin.JAR")
                && edited.isIgnored("PlugMaster", "x.jar"));
        // Loading must leave the user's file as it is instead of writing the defaults back.
        assertTrue(Files.readString(file).startsWith("auto-download: yes"));
    }

    @Test
    void valuesAreClampedAndChannelsNest() throws Exception {
        Files.writeString(data.resolve("config.yml"), "check-interval-hours: -3\ntimeout-seconds: 2\n"
                + "max-download-megabytes: 0\ndownloader:\n  search-results: 50\nchannel: ' Beta '\n");
        UpdaterConfig low = UpdaterConfig.load(data);
        // Worked bounds: an interval of -3 becomes 0, a timeout of 2 becomes 5, 0 MB becomes 1 MB
        // (1,048,576 bytes), and 50 search results become 20. " Beta " is trimmed and lower-cased,
        // and beta also allows release.
        assertEquals(0, low.checkIntervalHours);
        assertEquals(5, low.timeoutSeconds);
        assertEquals(1024L * 1024, low.maxDownloadBytes);
        assertEquals(20, low.downloaderResults);
        assertEquals(Set.of("release", "beta"), low.allowedChannels);

        // "downloader: {}" is an empty map and must keep its defaults. 4096 MB is not clamped, and
        // 4096 × 1024 × 1024 = 4,294,967,296 bytes, which is above the int range, hence the long
        // arithmetic.
        Files.writeString(data.resolve("config.yml"), "channel: alpha\ndownloader: {}\nmax-download-megabytes: 4096\n");
        UpdaterConfig alpha = UpdaterConfig.load(data);
        assertEquals(Set.of("release", "beta", "alpha"), alpha.allowedChannels);
        assertEquals(4096L * 1024 * 1024, alpha.maxDownloadBytes);

        // An unknown channel name leaves only release allowed, and 0 search results is raised to
        // 1.
        Files.writeString(data.resolve("config.yml"), "channel: snapshot\ndownloader:\n  search-results: 0\n");
        UpdaterConfig other = UpdaterConfig.load(data);
        assertEquals(Set.of("release"), other.allowedChannels);
        assertEquals(1, other.downloaderResults);
    }
}
