package de.garberel.plugmaster.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.garberel.plugmaster.standin.repository.RepositoryServer;
import de.garberel.plugmaster.standin.velocity.Recorder;
import de.garberel.plugmaster.standin.velocity.VelocityProxy;
import de.garberel.plugmaster.testing.Jars;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VelocityHostIT {

    /**
     * System properties holding the two API base URLs; saved keeps their earlier values at the
     * same index.
     */
    private static final String[] APIS = {"plugmaster.modrinth-api", "plugmaster.hangar-api"};

    @TempDir Path dir;
    private Path plugins;
    private Path data;
    private Path catalog;
    /**
     * A null entry means the property was unset before the test, so tearDown clears it rather than
     * setting it.
     */
    private final String[] saved = new String[APIS.length];
    private VelocityProxy proxy;
    private RepositoryServer repo;

    @BeforeEach
    void setUp() throws Exception {
        for (int i = 0; i < APIS.length; i++) saved[i] = System.getProperty(APIS[i]);
        plugins = dir.resolve("plugins");
        data = plugins.resolve("plugmaster");
        // Path.of throws a NullPointerException when plugmaster.jar is not set, so the tests then
        // fail in setup.
        Path jar = Path.of(System.getProperty("plugmaster.jar"));
        Files.createDirectories(data);
        Files.copy(jar, plugins.resolve(jar.getFileName()));
        // Writes the default config, so the proxy never checks at startup unless a test asks for
        // it.
        config("");
    }

    @AfterEach
    void tearDown() {
        if (proxy != null) proxy.stop();
        if (repo != null) repo.stop();
        for (int i = 0; i < APIS.length; i++) {
            if (saved[i] == null) System.clearProperty(APIS[i]); else System.setProperty(APIS[i], saved[i]);
        }
    }

    private void config(String extra) throws Exception {
        // Extra settings are appended after the fixed first line.
        Files.writeString(data.resolve("config.yml"), "check-on-startup: false\n" + extra);
    }

    /**
     * The id is the lower-cased name, for example Alpha gives alpha. The seed makes jars with the
     * same name and version differ in bytes.
     */
    private static Path velocityJar(Path jar, String name, String version, int seed) throws Exception {
        return Jars.plugin(jar, "velocity-plugin.json", "{\"id\":\"" + name.toLowerCase() + "\",\"name\":\"" + name
                + "\",\"version\":\"" + version + "\",\"main\":\"none.Main\"}", seed);
    }

    /** Alpha 1.0 installed, 1.1 in the catalog; Beta only in the catalog; Delta installed, unknown there. */
    private void repository() throws Exception {
        catalog = dir.resolve("catalog");
        // Delta is installed at 0.1 but is absent from the catalog, so it ends up in the unmatched
        // list.
        velocityJar(plugins.resolve("Delta.jar"), "Delta", "0.1", 5);
        // Alpha 1.0 is written to the catalog and copied into plugins, so the installed jar and
        // the catalog's 1.0 are byte-equal.
        Files.copy(velocityJar(catalog.resolve("Alpha-1.0.jar"), "Alpha", "1.0", 1), plugins.resolve("Alpha.jar"));
        velocityJar(catalog.resolve("Alpha-1.1.jar"), "Alpha", "1.1", 2);
        velocityJar(catalog.resolve("Beta-2.0.jar"), "Beta", "2.0", 3);
        // Template for one version: release channel, velocity loader, 1.21.4. Only the version,
        // publish time and file name vary.
        String v = "{\"version\":\"%s\",\"channel\":\"release\",\"loaders\":[\"velocity\"],\"game_versions\":[\"1.21.4\"],"
                + "\"published\":\"%s\",\"file\":\"%s\"}";
        // Alpha 1.1 is published after 1.0, so it is Alpha's update. Beta's 1234 downloads show as
        // 1.2k in search.
        Files.writeString(catalog.resolve("catalog.json"), "{\"projects\":["
                + "{\"id\":\"alp001\",\"slug\":\"alpha\",\"title\":\"Alpha\",\"description\":\"A\",\"downloads\":5,\"versions\":["
                + v.formatted("1.0", "2024-01-01T00:00:00Z", "Alpha-1.0.jar") + ","
                + v.formatted("1.1", "2024-06-01T00:00:00Z", "Alpha-1.1.jar") + "]},"
                + "{\"id\":\"bet001\",\"slug\":\"beta\",\"title\":\"Beta\",\"description\":\"B\",\"downloads\":1234,\"versions\":["
                + v.formatted("2.0", "2024-02-01T00:00:00Z", "Beta-2.0.jar") + "]}]}");
        repo = RepositoryServer.start(catalog, 0);
        // Set after the server starts, so a boot that follows reaches this server.
        System.setProperty(APIS[0], repo.modrinthApi());
        System.setProperty(APIS[1], repo.hangarApi());
    }

    private void boot() throws Exception {
        proxy = VelocityProxy.boot(dir.toFile());
    }

    /** Runs a console command, again while another one still holds the service, and waits for its last line. */
    private List<String> run(String line, String last) throws Exception {
        Recorder console = proxy.console();
        // Retries every 20 ms, clearing the recorder first, for as long as the reply says another
        // command is still running. Only then does it wait up to 20 s for the last line and return
        // all lines of this run.
        do {
            Thread.sleep(20);
            console.clear();
            proxy.dispatch(line);
        } while (console.lines().toString().contains("already running"));
        console.await(last, 20_000);
        return console.lines();
    }

    @Test
    void startupAppliesParkedJarsRegistersAliasesAndSendsTheDescriptorVersion() throws Exception {
        // A Gamma jar is parked in staged before boot; startup must move it into plugins.
        velocityJar(data.resolve("staged").resolve("Gamma.jar"), "Gamma", "2.0", 4);
        List<String> agents = new CopyOnWriteArrayList<>();
        // A local server on a free port answers every request with 503 and no body (length -1),
        // recording the User-Agent. The list is thread-safe because the handler runs on the
        // server's own thread.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        http.start();
        // Only the Modrinth API points here; the Hangar property keeps its saved value.
        System.setProperty(APIS[0], "http://127.0.0.1:" + http.getAddress().getPort());
        try {
            boot();
            assertTrue(Files.exists(plugins.resolve("Gamma.jar")));
            assertFalse(Files.exists(data.resolve("staged").resolve("Gamma.jar")));
            // Completing p must offer exactly the three aliases, in this order.
            assertEquals(List.of("plugmaster", "pm", "pmupdate"), proxy.complete("p"));
            // The 503 replies leave plugins unchecked, which ends the command; by then at least
            // one request has reached the server.
            run("pmupdate update check", "unchecked this time");
            // The first request's User-Agent must name the plugin, its version and the Velocity
            // platform.
            assertEquals("PlugMaster/1.0.0 (Velocity; +https://modrinth.com)", agents.get(0));
        } finally {
            // In finally, so the port is freed even when an assertion fails.
            http.stop(0);
        }
    }

    @Test
    void updateCommands() throws Exception {
        repository();
        boot();
        // The check ends with the unmatched hint, so waiting for "shows them" waits for the whole
        // report.
        assertTrue(run("pm check", "shows them").toString().contains("Alpha 1.0 -> 1.1 (Modrinth)"));
        assertTrue(run("pm update list", "by hand").toString().contains("- Delta v0.1 (Delta.jar)"));
        run("pm update install", "1 update(s) prepared");
        // The install parks 1.1 in staged and leaves the installed jar alone.
        assertArrayEquals(Files.readAllBytes(catalog.resolve("Alpha-1.1.jar")), Files.readAllBytes(data.resolve("staged/Alpha.jar")));
        run("pm update rollback Alpha", "Alpha 1.0 is parked");
        // Rollback replaces the staged 1.1 with the backup, which is byte-equal to the still
        // installed 1.0.
        assertArrayEquals(Files.readAllBytes(plugins.resolve("Alpha.jar")), Files.readAllBytes(data.resolve("staged/Alpha.jar")));
        // After reload-config, ignoring Alpha leaves nothing to update.
        config("ignore: [Alpha]\n");
        run("pm update reload-config", "Config reloaded.");
        assertTrue(run("pm update check", "shows them").contains("Everything is up to date."));
    }

    @Test
    void searchAndDownloadNeedTheirPermissionAndTheCommandNeedsTheAdminOne() throws Exception {
        config("downloader:\n  enabled: true\n");
        repository();
        boot();
        // bob has only the admin permission, eve only the download one.
        Recorder bob = proxy.join("bob", "plugmaster.update.admin");
        Recorder eve = proxy.join("eve", "plugmaster.download");
        assertTrue(run("pm search beta", "Fetch one with").toString().contains("Beta [beta] - 1.2k downloads"));
        // The console may download; the jar lands as Beta-2.0.jar in plugins.
        run("pm download beta", "becomes active");
        assertTrue(Files.exists(plugins.resolve("Beta-2.0.jar")));
        // The admin permission alone does not allow a download.
        proxy.dispatchAs("bob", "pm download alpha");
        bob.await("You do not have permission", 1000);
        proxy.dispatchAs("eve", "pm search beta");
        // Without the admin permission, eve gets only the unknown-command reply, not a permission
        // message.
        assertEquals(List.of("Unknown command: pm"), eve.lines());
    }

    @Test
    void suggestions() throws Exception {
        boot();
        proxy.join("bob", "plugmaster.update.admin");
        proxy.join("eve", "plugmaster.download");
        // The console sees the update subcommands at top level, then update itself, then search
        // and download.
        assertEquals(List.of("check", "install", "list", "reload-config", "rollback", "update", "search", "download"),
                proxy.complete("pm "));
        assertEquals(List.of("update"), proxy.complete("pmupdate up"));
        assertEquals(List.of("reload-config"), proxy.complete("pm update re"));
        // Download ids get no suggestions.
        assertEquals(List.of(), proxy.complete("pm download "));
        // bob lacks plugmaster.download, so search and download are left out; eve, without admin,
        // gets nothing.
        assertEquals(List.of("check", "install", "list", "reload-config", "rollback", "update"), proxy.completeAs("bob", "pm "));
        assertEquals(List.of(), proxy.completeAs("eve", "pm "));
    }

    @Test
    void joinNoticeReachesAdminsAndShutdownAppliesParkedUpdates() throws Exception {
        // Threads present before the test, so a PlugMaster thread started by it can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        repository();
        boot();
        run("pm check", "shows them");
        Recorder admin = proxy.join("admin");
        Recorder guest = proxy.join("guest", "plugmaster.download");
        // The notice from the earlier check reaches the admin as two lines; the guest, with only
        // the download permission, gets none.
        assertEquals(List.of("[PlugMaster] 1 update(s) available:", "  Alpha 1.0 -> 1.1"), admin.lines());
        assertEquals(List.of(), guest.lines());
        run("pm update install", "1 update(s) prepared");
        // Stopping the proxy applies the parked Alpha 1.1 to plugins and removes it from staged.
        proxy.stop();
        assertArrayEquals(Files.readAllBytes(catalog.resolve("Alpha-1.1.jar")), Files.readAllBytes(plugins.resolve("Alpha.jar")));
        assertFalse(Files.exists(data.resolve("staged/Alpha.jar")));
        // Polls up to 100 × 50 ms = 5 s for the service thread to end.
        for (int i = 0; i < 100 && serviceThreadAlive(before); i++) Thread.sleep(50);
        assertFalse(serviceThreadAlive(before));
    }

    /**
     * True while a thread named PlugMaster that did not exist before the test is alive.
     */
    private static boolean serviceThreadAlive(Set<Thread> before) {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("PlugMaster") && !before.contains(t));
    }
}
