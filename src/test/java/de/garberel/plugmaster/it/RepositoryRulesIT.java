package de.garberel.plugmaster.it;

import static de.garberel.plugmaster.it.RepoHost.hangar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.plugmaster.testing.Jars;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the update checks and installs rest on, through commands on the Bukkit stand-in host. */
class RepositoryRulesIT {

    @TempDir
    Path dir;
    /**
     * Rebuilt by setUp and closed by tearDown, so every test starts from an empty temp directory.
     */
    RepoHost fx;

    @BeforeEach
    void setUp() throws Exception {
        fx = new RepoHost(dir);
    }

    @AfterEach
    void tearDown() {
        fx.close();
    }

    /**
     * Checks each fragment on its own, so a failure names the missing fragment and prints the
     * whole output.
     */
    private static void has(String out, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(out.contains(fragment), fragment + " in:\n" + out);
        }
    }

    @Test
    void gameVersionFamilyAndLoadersFilterModrinthVersions() throws Exception {
        for (String name : new String[] {"Gv1", "Gv2", "Gv3"}) {
            fx.installed(name, "1.0", null);
        }
        fx.catalog(fx.p("Gv1", "", "1.0 release 1", "2.0 release 5 1.21.5", "1.5 release 3 1.21.1"),
                fx.p("Gv2", "", "1.0 release 1", "2.0 release 2 1.21"),
                fx.p("Gv3", "", "1.0 release 1", "2.0 release 2 1.20.4,1.22", "3.0 release 3 1.21.4 velocity"));
        fx.boot("");
        String out = fx.check();
        // With default settings Gv1 gets 1.5, because its 2.0 is built for 1.21.5. Gv2 gets 2.0,
        // built for plain 1.21. Gv3 gets nothing: its 2.0 lists only 1.20.4 and 1.22, and its 3.0
        // is for velocity.
        has(out, "2 update(s) available:", "Gv1 1.0 -> 1.5", "Gv2 1.0 -> 2.0");
        // With strict-game-version off, Gv1 takes 2.0 and Gv3 takes 2.0. Gv3 still does not get
        // 3.0, so the loader filter stays on.
        fx.config("strict-game-version: false\n");
        out = fx.check();
        has(out, "3 update(s) available:", "Gv1 1.0 -> 2.0", "Gv2 1.0 -> 2.0", "Gv3 1.0 -> 2.0");
    }

    @Test
    void channelsFilterModrinthAndHangarVersions() throws Exception {
        fx.installed("Mod", "1.0", null);
        fx.onHangar("Han", "1.0");
        // The same four versions go to both sources, one or more per channel, with the newest
        // last.
        String[] versions = {"1.0 release 1", "1.1 release 2", "1.2 beta 3", "1.3 alpha 4"};
        fx.catalog(fx.p("Mod", "", versions), fx.p("Han", hangar("Han"), versions));
        fx.boot("");
        String[][] cases = {{"release", "1.1"}, {"beta", "1.2"}, {"alpha", "1.3"}};
        for (String[] c : cases) {
            // bulk-check is off only for beta, so both Modrinth lookup paths run. The expected
            // target is the newest entry of that channel: release gives 1.1, beta gives 1.2, alpha
            // gives 1.3.
            fx.config("channel: " + c[0] + "\nmodrinth:\n  bulk-check: " + !c[0].equals("beta") + "\n");
            has(fx.check(), "Mod 1.0 -> " + c[1] + " (Modrinth)", "Han 1.0 -> " + c[1] + " (Hangar)");
        }
    }

    @Test
    void modrinthGoesByPublishDateNotVersionNumber() throws Exception {
        fx.installed("Older", "5.0", null);
        fx.installed("Later", "5.0", null);
        // Older's 6.0 has a lower third field (3) than its installed 5.0 (5). Later's 1.0-fix has
        // a higher one (6) than its 5.0 (5). The assertions only hold if that field, not the
        // version string, decides which entry is newer.
        fx.catalog(fx.p("Older", "", "5.0 beta 5", "6.0 release 3"),
                fx.p("Later", "", "5.0 release 5", "1.0-fix release 6"));
        fx.boot("");
        // Both bulk-check settings must give the same result.
        for (String bulk : new String[] {"true", "false"}) {
            fx.config("modrinth:\n  bulk-check: " + bulk + "\n");
            String out = fx.check();
            has(out, "1 update(s) available:", "Later 5.0 -> 1.0-fix");
            assertFalse(out.contains("Older 5.0 ->"), out);
        }
    }

    @Test
    void hangarComparesVersionNumbersAndKnowsWhatIsParked() throws Exception {
        // Installed versus catalog: H1 1.9 to 1.10 must compare by number, not as text. H2 v2.0
        // equals 2.0 despite the prefix. For H3, a SNAPSHOT is older than its release. H4 1.0.0
        // equals 1.0. For H5, 2.9 is no update from 3.0.
        String[][] cases = {{"H1", "1.9", "1.10"}, {"H2", "2.0", "v2.0"}, {"H3", "1.4.0-SNAPSHOT", "1.4.0"},
                {"H4", "1.0.0", "1.0"}, {"H5", "3.0", "2.9"}};
        // One slot more than the cases, for the Proxy project.
        String[] projects = new String[cases.length + 1];
        for (int i = 0; i < cases.length; i++) {
            fx.onHangar(cases[i][0], cases[i][1]);
            projects[i] = fx.p(cases[i][0], hangar(cases[i][0]), cases[i][1] + " release 1", cases[i][2] + " release 2");
        }
        fx.onHangar("Proxy", "1.0");
        // Proxy's only newer version is for waterfall, so the loader filter keeps it out of the
        // two updates.
        projects[cases.length] = fx.p("Proxy", hangar("Proxy"), "1.0 release 1", "2.0 release 2 1.21.4 waterfall");
        fx.catalog(projects);
        fx.boot("");
        String out = fx.check();
        has(out, "2 update(s) available:", "H1 1.9 -> 1.10", "H3 1.4.0-SNAPSHOT -> 1.4.0");
        // Parks H1 1.10 and H3 1.4.0.
        fx.run("pm update install", "2 update(s) prepared");
        // H1's catalog jar now has other bytes and an extra descriptor line. The next check must
        // still count H1 as waiting and not offer it again.
        Jars.bukkit(fx.catalog.resolve("H1-1.10.jar"), "H1", "1.10", "rebuilt: true\n", 99);
        has(fx.check(), "Everything is up to date.", "2 update(s) are already waiting");
        // Index 2 is H3. Its catalog now starts at the parked 1.4.0 and adds 1.4.1, so the check
        // offers 1.4.1 against the installed SNAPSHOT. Only H1 still counts as waiting.
        projects[2] = fx.p("H3", hangar("H3"), "1.4.0 release 2", "1.4.1 release 3");
        fx.catalog(projects);
        has(fx.check(), "1 update(s) available:", "H3 1.4.0-SNAPSHOT -> 1.4.1", "1 update(s) are already waiting");
    }

    @Test
    void installRefusesBadDownloadsAndParksNothing() throws Exception {
        // One plugin per refusal: wrong descriptor name, bad checksum, too small, not a zip, and
        // over the size limit.
        String[] names = {"Wrong", "Sum", "Tiny", "Text", "Big"};
        String[] projects = new String[names.length + 1];
        for (int i = 0; i < names.length; i++) {
            fx.installed(names[i], "1.0", null);
            projects[i] = fx.p(names[i], "", "1.0 release 1", "2.0 release 2");
        }
        // The descriptor names Other, so the download does not match Wrong.
        Jars.bukkit(fx.catalog.resolve("Wrong-2.0.jar"), "Other", "2.0", null, 50);
        // 100 zero bytes, below the size the message treats as the least a jar can be.
        Files.write(fx.catalog.resolve("Tiny-2.0.jar"), new byte[100]);
        // 22 characters repeated 100 times gives 2200 bytes of HTML. That is big enough to pass
        // the size floor, but it is no zip.
        Files.writeString(fx.catalog.resolve("Text-2.0.jar"), "<html>not found</html>".repeat(100));
        // max-download-megabytes 1 makes the limit 1048576 bytes, and this file is one byte more.
        Files.write(fx.catalog.resolve("Big-2.0.jar"), new byte[1024 * 1024 + 1]);
        fx.onHangar("Ext", "1.0");
        // Ext gives a url instead of a file, so it is listed but the install skips it.
        projects[names.length] = fx.p("Ext", hangar("Ext"), "1.0 release 1",
                "{'version':'2.0','published':'2024-01-02T00:00:00Z','loaders':['paper'],'url':'https://example.org/Ext.jar'}");
        fx.catalog(projects);
        fx.boot("max-download-megabytes: 1\n");
        has(fx.check(), "6 update(s) available:", "no automatic download: hosted externally: https://example.org/Ext.jar");
        // Rewritten with seed 51 after the check has listed Sum; the install then reports a
        // checksum mismatch.
        Jars.bukkit(fx.catalog.resolve("Sum-2.0.jar"), "Sum", "2.0", null, 51);
        has(fx.run("pm update install", "Ext skipped: hosted externally"),
                "Wrong failed: jar contains 'Other' instead of 'Wrong' - wrong match, discarded",
                "Sum failed: checksum mismatch (expected ", "Tiny failed: download is only 100 bytes, that is not a jar",
                "Text failed: download is not a zip/jar",
                "Big failed: download is larger than the limit of 1048576 bytes");
        // listFiles gives null when the staging directory does not exist, which counts as nothing
        // parked.
        File[] parked = fx.staging.toFile().listFiles();
        assertEquals(0, parked == null ? 0 : parked.length);
        // Failed downloads must not even create the backups directory.
        assertFalse(Files.exists(fx.data.resolve("backups")));
        // The temp directory is expected to exist but be empty afterwards.
        assertEquals(0, fx.data.resolve("temp").toFile().list().length);
    }
}
