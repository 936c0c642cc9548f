/*
 * Boots the built jar in a BungeeHost proxy on a temporary folder, optionally with a
 * RepositoryServer serving CATALOG. It checks startup and stop handling of parked jars, rollback,
 * config reload, tab completion, update checks, install, the downloader and the join notice. Jars
 * under plugins/PlugMaster/staged are moved into plugins when the proxy starts or stops, and a jar
 * that install replaces is kept under backups. System properties are copied when the test instance
 * is created and restored after each test, because bootWithRepository points the API properties at
 * the local server.
 */
package de.garberel.plugmaster.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.plugmaster.standin.bungee.BungeeHost;
import de.garberel.plugmaster.standin.bungee.Recorder;
import de.garberel.plugmaster.standin.repository.RepositoryServer;
import de.garberel.plugmaster.testing.Jars;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in jar as the served BungeeCord PluginManager loads it on the stand-in proxy. */
class BungeeHostIT {

    /**
     * Foo has 1.0 and 2.0, and Bar has only 1.0. All are bungeecord builds with no game versions.
     * The download counts 1500 and 20 show up in search output, for example "Bar [bar] - 20
     * downloads".
     */
    static final String CATALOG = """
            {"projects": [
              {"id": "foo1", "slug": "foo", "title": "Foo", "description": "Does foo", "downloads": 1500, "versions": [
                {"version": "1.0", "channel": "release", "loaders": ["bungeecord"], "game_versions": [],
                 "published": "2024-01-01T00:00:00Z", "file": "Foo-1.0.jar"},
                {"version": "2.0", "channel": "release", "loaders": ["bungeecord"], "game_versions": [],
                 "published": "2024-06-01T00:00:00Z", "file": "Foo-2.0.jar"}]},
              {"id": "bar1", "slug": "bar", "title": "Bar", "description": "Does bar", "downloads": 20, "versions": [
                {"version": "1.0", "channel": "release", "loaders": ["bungeecord"], "game_versions": [],
                 "published": "2024-01-01T00:00:00Z", "file": "Bar-1.0.jar"}]}]}
            """;

    @TempDir Path server;
    BungeeHost host;
    RepositoryServer repository;
    /**
     * JUnit creates one test instance per method by default, so this copy holds the properties as
     * they were before that test.
     */
    final Properties saved = (Properties) System.getProperties().clone();

    Path plugins() { return server.resolve("plugins"); }
    Path data() { return server.resolve("plugins/PlugMaster"); }

    /**
     * Every config is prefixed with check-on-startup: false so that only explicit commands start
     * checks.
     */
    void boot(String config) throws Exception {
        Files.createDirectories(data());
        Files.copy(Paths.get(System.getProperty("plugmaster.jar")), plugins().resolve("plugmaster.jar"));
        Files.writeString(data().resolve("config.yml"), "check-on-startup: false\n" + config);
        host = BungeeHost.boot(server.toFile());
    }

    /** Foo 1.0 installed, Foo 2.0 and Bar 1.0 in the repository the plug-in is pointed at. */
    void bootWithRepository(String config) throws Exception {
        // The installed Foo.jar is a byte copy of the catalog's Foo-1.0.jar, which lets the
        // install test compare the backup with the catalog file.
        Path catalog = server.resolve("catalog");
        Files.createDirectories(plugins());
        Files.copy(bungee(catalog.resolve("Foo-1.0.jar"), "Foo", "1.0", 1), plugins().resolve("Foo.jar"));
        bungee(catalog.resolve("Foo-2.0.jar"), "Foo", "2.0", 2);
        bungee(catalog.resolve("Bar-1.0.jar"), "Bar", "1.0", 3);
        Files.writeString(catalog.resolve("catalog.json"), CATALOG);
        repository = RepositoryServer.start(catalog, 0);
        System.setProperty("plugmaster.modrinth-api", repository.modrinthApi());
        System.setProperty("plugmaster.hangar-api", repository.hangarApi());
        boot(config);
    }

    /** Runs a console command, again while an earlier one still runs, and waits for {@code expect}. */
    String run(String line, String expect) throws InterruptedException {
        Recorder console = host.console();
        for (int i = 0; i < 100; i++) {
            console.clear();
            host.dispatch(line);
            if (console.lines().stream().noneMatch(l -> l.contains("already running"))) {
                return console.await(expect, 10_000);
            }
            Thread.sleep(100);
        }
        throw new AssertionError(line + " stayed refused");
    }

    static Path bungee(Path jar, String name, String version, int seed) throws Exception {
        return Jars.plugin(jar, "bungee.yml", "name: " + name + "\nversion: '" + version + "'\nmain: none.Main\n", seed);
    }

    /**
     * The host is stopped before the repository, and the saved property copy replaces all system
     * properties.
     */
    @AfterEach
    void stop() {
        if (host != null) host.stop();
        if (repository != null) repository.stop();
        System.setProperties(saved);
    }

    @Test
    void startupAppliesParkedJarsAndRegistersTheCommand() throws Exception {
        // Bar 2.0 is parked before boot, so startup has to move it into plugins and leave nothing
        // in staged.
        bungee(data().resolve("staged/Bar.jar"), "Bar", "2.0", 1);
        boot("");
        assertTrue(Files.exists(plugins().resolve("Bar.jar")));
        assertFalse(Files.exists(data().resolve("staged/Bar.jar")));
        List<String> labels = ProxyServer.getInstance().getPluginManager().getCommands().stream()
                .map(Map.Entry::getKey).collect(Collectors.toList());
        // All three labels must be registered: plugmaster, its pm alias and the pmupdate shortcut.
        assertTrue(labels.containsAll(List.of("plugmaster", "pm", "pmupdate")), labels.toString());
        run("pmupdate", "PlugMaster - updates");
    }

    @Test
    void rollbackParksTheBackup() throws Exception {
        // A backup of Foo exists before boot. Rollback copies it into staged, to take effect on
        // the next restart. The short "pm rollback" form must also work, and a plugin without a
        // backup must be refused.
        bungee(data().resolve("backups/Foo.jar"), "Foo", "1.0", 1);
        boot("");
        run("pm update rollback Foo", "Foo 1.0 is parked and comes back on the next restart.");
        assertTrue(Files.exists(data().resolve("staged/Foo.jar")));
        run("pm rollback Nope", "Rollback failed: no backup of Nope");
    }

    @Test
    void reloadConfigSwitchesTheDownloaderOn() throws Exception {
        boot("");
        // Before the reload, download is switched off. Afterwards it prints its usage line, which
        // shows the rewritten config was read.
        run("pm download", "The in-game downloader is switched off.");
        Files.writeString(data().resolve("config.yml"), "check-on-startup: false\ndownloader:\n  enabled: true\n");
        run("pm update reload-config", "Config reloaded.");
        run("pm download", "Usage: /pm download <id>");
    }

    @Test
    void tabCompletion() throws Exception {
        boot("");
        // On the proxy only the update subcommands, then search and download, are offered, and
        // "list" here is the update subcommand. A search term completes to nothing.
        assertEquals(List.of("check", "install", "list", "reload-config", "rollback", "update", "search", "download"),
                host.complete("pm "));
        assertEquals(List.of("update"), host.complete("pmupdate up"));
        assertEquals(List.of("reload-config", "rollback"), host.complete("plugmaster update r"));
        assertEquals(List.of(), host.complete("pm search wo"));
    }

    @Test
    void checkInBothSpellings() throws Exception {
        bootWithRepository("");
        // "pm check" is a short form of "pm update check". The report also names the source the
        // update came from.
        run("pm check", "Foo 1.0 -> 2.0 (Modrinth)");
        run("pm update check", "1 update(s) available:");
    }

    @Test
    void installParksTheUpdateAndStopAppliesItAndEndsTheService() throws Exception {
        bootWithRepository("");
        // install stages Foo 2.0 and backs up 1.0; both are compared byte for byte with the
        // catalog. Stopping the proxy must then apply the staged jar and empty staged.
        run("pm update install Foo", "1 update(s) prepared - they will be applied when the proxy stops.");
        Path catalog = server.resolve("catalog");
        assertArrayEquals(Files.readAllBytes(catalog.resolve("Foo-2.0.jar")), Files.readAllBytes(data().resolve("staged/Foo.jar")));
        assertArrayEquals(Files.readAllBytes(catalog.resolve("Foo-1.0.jar")), Files.readAllBytes(data().resolve("backups/Foo.jar")));
        host.stop();
        assertArrayEquals(Files.readAllBytes(catalog.resolve("Foo-2.0.jar")), Files.readAllBytes(plugins().resolve("Foo.jar")));
        assertFalse(Files.exists(data().resolve("staged/Foo.jar")));
        // The PlugMaster thread is polled until it is gone, failing after 100 × 50 ms = 5 s.
        for (int i = 0; Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("PlugMaster")); i++) {
            assertTrue(i < 100, "the update service still runs");
            Thread.sleep(50);
        }
    }

    @Test
    void listShowsTheUnmatchedPlugins() throws Exception {
        // Baz is installed but missing from the catalog, so the list reports it as unmatched, with
        // its version and file name.
        bungee(plugins().resolve("Baz.jar"), "Baz", "0.1", 4);
        bootWithRepository("");
        run("pm update list", "- Baz v0.1 (Baz.jar)");
    }

    @Test
    void searchAndDownloadNeedTheDownloadPermission() throws Exception {
        bootWithRepository("downloader:\n  enabled: true\n");
        run("pm search bar", "Bar [bar] - 20 downloads");
        // The downloaded jar is saved in plugins under the catalog's file name.
        run("pm download bar", "Bar-1.0.jar (1.0) downloaded.");
        assertTrue(Files.exists(plugins().resolve("Bar-1.0.jar")));
        // Max holds only plugmaster.update.admin, which is not enough to download. Max is the only
        // player online, so the first player in the list is Max.
        Recorder max = host.join("Max", "plugmaster.update.admin");
        ProxiedPlayer player = ProxyServer.getInstance().getPlayers().iterator().next();
        ProxyServer.getInstance().getPluginManager().dispatchCommand(player, "pm download foo");
        assertEquals(List.of("You do not have permission for that."), max.lines());
    }

    @Test
    void joinNoticeReachesAdminsOnly() throws Exception {
        bootWithRepository("");
        run("pm check", "Foo 1.0 -> 2.0");
        // A player joined without permissions receives both notice lines. Bob, holding only
        // plugmaster.download, receives nothing.
        assertEquals(List.of("[PlugMaster] 1 update(s) available:", "  Foo 1.0 -> 2.0"), host.join("Alex").lines());
        assertEquals(List.of(), host.join("Bob", "plugmaster.download").lines());
    }
}
