package de.garberel.plugmaster.it;

import static de.garberel.plugmaster.it.RepoHost.hangar;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.plugmaster.standin.bukkit.Recorder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The update and downloader jobs, on the Bukkit stand-in host against the repository server. */
class UpdateJobsIT {

    @TempDir
    Path dir;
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
     * Compares whole file contents; a failure names the second path.
     */
    private void same(Path a, Path b) throws Exception {
        assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(b), b.toString());
    }

    /** Alpha (Modrinth) 1.0 -> 2.0 and Gamma (Hangar link) 1.0 -> 1.5. */
    private void alphaAndGamma() throws Exception {
        fx.installed("Alpha", "1.0", null);
        fx.onHangar("Gamma", "1.0");
        fx.catalog(fx.p("Alpha", "", "1.0 release 1", "2.0 release 2"),
                fx.p("Gamma", hangar("Gamma"), "1.0 release 1", "1.5 release 2"));
    }

    @Test
    void checkReportsUpdatesParkedAndUnmatchedPlugins() throws Exception {
        fx.installed("Alpha", "1.0", null);
        fx.installed("Beta", "1.0", null);
        fx.onHangar("Gamma", "1.0");
        // Delta's author Dee matches the Hangar owner in its catalog entry, which has Modrinth
        // off, so Delta is found on Hangar.
        fx.installed("Delta", "1.0", "authors: [Dee]\n");
        fx.installed("Eps", "1.0", null);
        // Alpha's 3.0 is beta and its 4.0 is for 1.22, so on the default channel and host version
        // Alpha's target is 2.0. Beta has nothing newer than 1.0.
        fx.catalog(fx.p("Alpha", "", "1.0 release 1", "2.0 release 2", "3.0 beta 3", "4.0 release 4 1.22"),
                fx.p("Beta", "", "1.0 release 1"),
                fx.p("Gamma", hangar("Gamma"), "1.0 release 1", "1.5 release 2"),
                fx.p("Delta", ",'modrinth':false,'hangar':{'owner':'Dee','slug':'delta-plugin'}", "1.0 release 1",
                        "2.0 release 2"),
                fx.p("Eps", "", "1.0 release 1", "2.0 release 2"));
        fx.boot("");
        Files.createDirectories(fx.staging);
        // A 2.0 jar is parked for Eps before the check, so Eps counts as waiting and is not
        // offered, even though the catalog has 2.0.
        Files.copy(fx.jar("Eps", "2.0", null), fx.staging.resolve("Eps.jar"));
        // Both bulk-check settings must give the same report.
        for (String config : new String[] {"", "modrinth:\n  bulk-check: false\n"}) {
            fx.config(config);
            String out = fx.check();
            // Six is one more than this test installs. The list test shows an Unlisted plugin that
            // the test itself never installs.
            assertTrue(out.contains("Checking 6 plugins on Bukkit 1.21.4"), out);
            assertTrue(out.contains("3 update(s) available:"), out);
            assertTrue(out.contains("Alpha 1.0 -> 2.0 (Modrinth)"), out);
            assertTrue(out.contains("Gamma 1.0 -> 1.5 (Hangar)"), out);
            assertTrue(out.contains("Delta 1.0 -> 2.0 (Hangar)"), out);
            assertTrue(out.contains("1 update(s) are already waiting"), out);
            assertTrue(out.contains("1 plugin(s) could not be matched - /pm update list shows them."), out);
            assertFalse(out.contains("Beta 1.0 ->") || out.contains("Eps 1.0 ->"), out);
        }
        // With the repository server stopped, all six plugins go unchecked and Modrinth is
        // reported unreachable.
        fx.repo.stop();
        String out = fx.check();
        assertTrue(out.contains("Modrinth unreachable"), out);
        assertTrue(out.contains("6 plugin(s) unchecked this time - the source was unreachable."), out);
    }

    @Test
    void installBacksUpAndParksTheNewJars() throws Exception {
        alphaAndGamma();
        fx.boot("");
        // Installing by the lower-case name stages only Alpha and keeps the replaced 1.0 jar in
        // backups.
        String out = fx.run("pm update install alpha", "update(s) prepared");
        assertTrue(out.contains("Alpha 2.0 downloaded."), out);
        same(fx.jar("Alpha", "2.0", null), fx.staging.resolve("Alpha.jar"));
        same(fx.jar("Alpha", "1.0", null), fx.data.resolve("backups/Alpha.jar"));
        assertFalse(Files.exists(fx.staging.resolve("Gamma.jar")));
        out = fx.run("pm update install", "update(s) prepared");
        assertTrue(out.contains("Gamma 1.5 downloaded."), out);
        same(fx.jar("Gamma", "1.5", null), fx.staging.resolve("Gamma.jar"));
        // A third install finds nothing left, but it still reports both parked updates.
        out = fx.run("pm update install", "Nothing to do.");
        assertTrue(out.contains("2 update(s) are already waiting - they will be applied on the next server start."), out);
    }

    @Test
    void listShowsWhatNothingMatched() throws Exception {
        fx.installed("Alpha", "1.0", null);
        // Solo's author Bob differs from the Hangar owner Carl, so Solo stays unmatched while
        // author matching is on.
        fx.installed("Solo", "1.0", "authors: [Bob]\n");
        fx.installed("Dup", "1.0", "authors: [Ann]\n");
        // The two Dup projects share owner Ann and differ only in slug, so Dup's match is
        // ambiguous.
        String dup = ",'modrinth':false,'hangar':{'owner':'Ann','slug':'";
        fx.catalog(fx.p("Alpha", "", "1.0 release 1"),
                fx.p("Solo", ",'modrinth':false,'hangar':{'owner':'Carl','slug':'Solo'}", "2.0 release 2"),
                fx.p("Dup", dup + "Dup'}", "2.0 release 2"), fx.p("Dup", dup + "Dup-Fork'}", "2.0 release 2"));
        fx.boot("");
        String out = fx.run("pm update list", "These plugins still have to be updated by hand.");
        assertTrue(out.contains("Could not be matched (found on neither Modrinth nor Hangar unambiguously):"), out);
        assertTrue(out.contains("- Unlisted v1.0 (Unlisted.jar)"), out);
        assertTrue(out.contains("- Solo v1.0 (Solo.jar)") && out.contains("- Dup v1.0 (Dup.jar)"), out);
        assertFalse(out.contains("Alpha"), out);
        // With author matching off, Solo matches, while Dup stays ambiguous.
        fx.config("hangar:\n  require-author-match: false\n");
        fx.check();
        out = fx.run("pm update list", "These plugins still have to be updated by hand.");
        assertFalse(out.contains("Solo"), out);
        assertTrue(out.contains("- Dup v1.0"), out);
    }

    @Test
    void rollbackParksTheBackup() throws Exception {
        alphaAndGamma();
        fx.boot("");
        // Before any install there is no backup to roll back to.
        fx.run("pm update rollback Alpha", "Rollback failed: no backups yet - one is kept from the next update on");
        fx.run("pm update install", "2 update(s) prepared");
        // The install backed up Alpha 1.0. Rollback now parks that 1.0 in staging, in place of the
        // staged 2.0.
        fx.run("pm update rollback Alpha", "Alpha 1.0 is parked and comes back on the next restart.");
        same(fx.jar("Alpha", "1.0", null), fx.staging.resolve("Alpha.jar"));
        // A plugin with no backup is refused by name.
        fx.run("pm update rollback Zed", "Rollback failed: no backup of Zed");
    }

    @Test
    void reloadConfigCountsOnTheNextCheck() throws Exception {
        fx.installed("Alpha", "1.0", null);
        fx.installed("Beta", "1.0", null);
        // Alpha's only newer version is beta, so the default channel offers nothing for it.
        fx.catalog(fx.p("Alpha", "", "1.0 release 1", "1.1 beta 2"), fx.p("Beta", "", "1.0 release 1", "2.0 release 2"));
        fx.boot("");
        String out = fx.check();
        assertTrue(out.contains("Checking 3 plugins") && out.contains("Beta 1.0 -> 2.0"), out);
        assertFalse(out.contains("Alpha 1.0 ->"), out);
        // Both settings count on the next check: the beta channel brings Alpha 1.1, and ignoring
        // Beta takes the count from 3 to 2.
        fx.config("channel: beta\nignore: [Beta]\n");
        out = fx.check();
        assertTrue(out.contains("Checking 2 plugins") && out.contains("Alpha 1.0 -> 1.1"), out);
        assertFalse(out.contains("Beta"), out);
    }

    @Test
    void startupCheckInstallsAndNotifiesAdmins() throws Exception {
        fx.installed("Alpha", "1.0", null);
        fx.onHangar("Ext", "1.0");
        fx.catalog(fx.p("Alpha", "", "1.0 release 1", "2.0 release 2"), fx.p("Ext", hangar("Ext"), "1.0 release 1",
                "{'version':'2.0','published':'2024-01-02T00:00:00Z','loaders':['paper'],'url':'https://example.org/Ext.jar'}"));
        fx.boot("check-on-startup: true\nauto-download: true\n");
        // Admin joins with no permission list, Guest with only plugmaster.download. Only Admin is
        // expected to get the notice.
        Recorder admin = fx.host.join("Admin");
        Recorder guest = fx.host.join("Guest", "plugmaster.download");
        // Alpha has already been downloaded, so only the externally hosted Ext still counts as
        // available. The startup check gets up to 60 s.
        admin.await("1 update(s) available:", 60_000);
        admin.await("Ext 1.0 -> 2.0", 1_000);
        same(fx.jar("Alpha", "2.0", null), fx.staging.resolve("Alpha.jar"));
        // A player who joins after the check still gets the notice.
        fx.host.join("Late").await("Ext 1.0 -> 2.0", 5_000);
        assertTrue(guest.lines().isEmpty(), guest.lines().toString());
    }

    @Test
    void searchAndDownloadNewPlugins() throws Exception {
        fx.installed("Alpha", "1.0", null);
        // WorldGate is velocity-only and WorldOld is for 1.20.4, so the search returns only
        // WorldPaint and Alpha. Alpha matches through its description.
        fx.catalog(fx.p("WorldPaint", ",'description':'Paints worlds','downloads':12345", "1.0 release 1"),
                fx.p("WorldGate", "", "1.0 release 1 1.21.4 velocity"), fx.p("WorldOld", "", "1.0 release 1 1.20.4"),
                fx.p("Alpha", ",'description':'World tools','downloads':7", "1.0 release 1", "2.0 release 2"));
        fx.boot("");
        // The downloader is off until the config enables it.
        fx.run("pm search world", "The in-game downloader is switched off.");
        fx.config("downloader:\n  enabled: true\n");
        String out = fx.run("pm search world", "Fetch one with /pm download <id>");
        assertTrue(out.contains("2 result(s) for 'world'"), out);
        // 12345 downloads show as 12.3k.
        assertTrue(out.contains("WorldPaint [worldpaint] - 12.3k downloads\n    Paints worlds\n  Alpha [alpha] - 7 downloads"), out);
        fx.run("pm download worldpaint", "WorldPaint-1.0.jar (1.0) downloaded.");
        // The download goes straight into the plugins folder, named after project and version.
        same(fx.jar("WorldPaint", "1.0", null), fx.plugins.resolve("WorldPaint-1.0.jar"));
        // An installed plugin is refused and sent to the update command, and no Alpha-2.0.jar is
        // written.
        fx.run("pm download alpha", "'alpha' was not installed: Alpha is already installed - use /pm update install Alpha");
        fx.run("pm download nope", "'nope' could not be looked up: HTTP 404");
        assertFalse(Files.exists(fx.plugins.resolve("Alpha-2.0.jar")));
    }
}
