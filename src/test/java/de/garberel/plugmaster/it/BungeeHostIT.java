package de.garberel.plugmaster.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.plugmaster.standin.bungee.BungeeHost;
import de.garberel.plugmaster.standin.bungee.Recorder;
import de.garberel.plugmaster.testing.Jars;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.md_5.bungee.api.ProxyServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in jar as the served BungeeCord PluginManager loads it on the stand-in proxy. */
class BungeeHostIT {

    @TempDir Path server;
    BungeeHost host;

    Path plugins() { return server.resolve("plugins"); }
    Path data() { return server.resolve("plugins/PlugMaster"); }

    Recorder boot(String config) throws Exception {
        Files.createDirectories(data());
        Files.copy(Paths.get(System.getProperty("plugmaster.jar")), plugins().resolve("plugmaster.jar"));
        Files.writeString(data().resolve("config.yml"), "check-on-startup: false\n" + config);
        host = BungeeHost.boot(server.toFile());
        return host.console();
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

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    @Test
    void startupAppliesParkedJarsAndRegistersTheCommand() throws Exception {
        bungee(data().resolve("staged/Bar.jar"), "Bar", "2.0", 1);
        boot("");
        assertTrue(Files.exists(plugins().resolve("Bar.jar")));
        assertFalse(Files.exists(data().resolve("staged/Bar.jar")));
        List<String> labels = ProxyServer.getInstance().getPluginManager().getCommands().stream()
                .map(Map.Entry::getKey).collect(Collectors.toList());
        assertTrue(labels.containsAll(List.of("plugmaster", "pm", "pmupdate")), labels.toString());
        run("pmupdate", "PlugMaster - updates");
    }

    @Test
    void rollbackParksTheBackup() throws Exception {
        bungee(data().resolve("backups/Foo.jar"), "Foo", "1.0", 1);
        boot("");
        run("pm update rollback Foo", "Foo 1.0 is parked and comes back on the next restart.");
        assertTrue(Files.exists(data().resolve("staged/Foo.jar")));
        run("pm rollback Nope", "Rollback failed: no backup of Nope");
    }

    @Test
    void reloadConfigSwitchesTheDownloaderOn() throws Exception {
        boot("");
        run("pm download", "The in-game downloader is switched off.");
        Files.writeString(data().resolve("config.yml"), "check-on-startup: false\ndownloader:\n  enabled: true\n");
        run("pm update reload-config", "Config reloaded.");
        run("pm download", "Usage: /pm download <id>");
    }

    @Test
    void tabCompletion() throws Exception {
        boot("");
        assertEquals(List.of("check", "install", "list", "reload-config", "rollback", "update", "search", "download"),
                host.complete("pm "));
        assertEquals(List.of("update"), host.complete("pmupdate up"));
        assertEquals(List.of("reload-config", "rollback"), host.complete("plugmaster update r"));
        assertEquals(List.of(), host.complete("pm search wo"));
    }
}
