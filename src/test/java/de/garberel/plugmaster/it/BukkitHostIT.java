/*
 * Boots the built PlugMaster jar in a StandInServer on a temporary server folder. Two sample
 * plugins sit next to it: Alpha, and Beta, which depends on Alpha. boot() gives each test a fresh
 * server and stop() ends it. run() clears the console recorder before dispatching, so each
 * assertion sees only the lines of one command. The tests drive help, list and info, enable and
 * disable, loading and unloading jars at runtime, permission refusals, tab completion, the join
 * notice fed by a local RepositoryServer, and the updater thread ending with the server.
 */
package de.garberel.plugmaster.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garberel.plugmaster.standin.bukkit.Recorder;
import de.garberel.plugmaster.standin.bukkit.StandInServer;
import de.garberel.plugmaster.standin.repository.RepositoryServer;
import de.garberel.plugmaster.testing.Jars;

import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The built jar in the Bukkit stand-in server, next to the sample plugins Alpha and Beta (needs Alpha). */
class BukkitHostIT {

    /** A sample plugin; each jar loads its own copy of this class. */
    public static final class Sample extends JavaPlugin implements Listener {
        /**
         * If the description is "off", the plugin disables itself during enable; Delta uses this
         * to produce "stayed disabled". Otherwise it leaves three traces that unload must remove:
         * a listener, a task 72000 ticks (one hour at 20 ticks a second) ahead so it is still
         * pending, and a String service under its name.
         */
        @Override
        public void onEnable() {
            if ("off".equals(getDescription().getDescription())) {
                getServer().getPluginManager().disablePlugin(this);
                return;
            }
            getServer().getPluginManager().registerEvents(this, this);
            getServer().getScheduler().runTaskLater(this, () -> { }, 72000);
            getServer().getServicesManager().register(String.class, getName(), this);
        }

        /**
         * This handler is empty; it only gives the listener a registration that unload has to
         * clear.
         */
        @EventHandler
        public void onJoin(PlayerJoinEvent event) {
        }
    }

    @TempDir
    Path dir;
    StandInServer server;
    Recorder console;

    /**
     * Writes a plugin.yml jar whose main class is Sample. It then opens the jar as a zip file
     * system and copies Sample's compiled class into it, so each jar carries its own copy.
     * loadUnloadAndReload uses this to check that a loaded plugin's class is not the test's own
     * Sample class.
     */
    static void sample(Path jar, String name, String yaml) throws Exception {
        Jars.plugin(jar, "plugin.yml", "name: " + name + "\nversion: '1.0'\nmain: " + Sample.class.getName()
                + "\n" + yaml, name.hashCode());
        String entry = Sample.class.getName().replace('.', '/') + ".class";
        try (FileSystem zip = FileSystems.newFileSystem(jar); InputStream in = Sample.class.getResourceAsStream("/" + entry)) {
            Files.createDirectories(zip.getPath(entry).getParent());
            Files.copy(in, zip.getPath(entry));
        }
    }

    @BeforeEach
    void boot() throws Exception {
        // createDirectories returns plugins/PlugMaster, so getParent yields the plugins folder
        // that the other files go into.
        Path plugins = Files.createDirectories(dir.resolve("plugins/PlugMaster")).getParent();
        // Written before boot so that the server does not start an update check at startup.
        Files.writeString(plugins.resolve("PlugMaster/config.yml"), "check-on-startup: false\n");
        // The plugmaster.jar system property gives the path of the built jar to test.
        Files.copy(Path.of(System.getProperty("plugmaster.jar")), plugins.resolve("plugmaster-1.0.0.jar"));
        sample(plugins.resolve("Alpha.jar"), "Alpha", "commands:\n  alpha:\n    aliases: [al]\n");
        sample(plugins.resolve("Beta.jar"), "Beta", "authors: [Ann, Bob]\ndescription: Second sample\n"
                + "website: https://example.org/beta\ndepend: [Alpha]\nsoftdepend: [Gamma]\ncommands:\n  beta: {}\n");
        server = StandInServer.boot(dir.toFile());
        console = server.console();
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The console is cleared first so the returned lines belong to this command only.
     */
    List<String> run(String line) {
        console.clear();
        server.dispatch(line);
        return console.lines();
    }

    static Plugin plugin(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }

    @Test
    void helpForNoOrAnUnknownSubcommand() {
        // A bare "pm" and an unknown subcommand under the long label must both start with the
        // control help header.
        assertEquals("---- PlugMaster - control ----", run("pm").get(0));
        assertEquals("---- PlugMaster - control ----", run("plugmaster frobnicate").get(0));
    }

    @Test
    void listAndInfo() {
        // The count of 3 includes PlugMaster itself, and the names are listed in alphabetical
        // order.
        assertEquals(List.of("---- 3 plugin(s) ----", "Alpha, Beta, PlugMaster", "(green = enabled, red = disabled)"),
                run("pm list"));
        // Gamma is not installed, yet it still shows as an optional dependency because Beta
        // declares it under softdepend.
        assertEquals(List.of("---- Beta v1.0 ----", "Status: enabled", "Author(s): Ann, Bob", "Description: Second sample",
                "Website: https://example.org/beta", "Depends on: Alpha", "Optional: Gamma", "Commands: beta"),
                run("pm info Beta"));
        assertEquals(List.of("Plugin 'Nope' is not loaded."), run("pm info Nope"));
    }

    @Test
    void enableAndDisable() {
        // Disabling Alpha must warn about Beta, which declares depend: [Alpha], while Beta itself
        // is left enabled.
        assertEquals(List.of("Alpha is now disabled.", "These plugins depend on it and may no longer work properly: Beta"),
                run("pm disable Alpha"));
        assertFalse(plugin("Alpha").isEnabled());
        assertEquals(List.of("Alpha is now enabled."), run("pm enable Alpha"));
        assertTrue(plugin("Alpha").isEnabled());
        assertEquals(List.of("PlugMaster cannot disable itself."), run("pm disable PlugMaster"));
        assertTrue(plugin("PlugMaster").isEnabled());
    }

    @Test
    void loadUnloadAndReload() throws Exception {
        // Gamma.jar is written after boot, so it is not loaded yet. load without an argument
        // prints usage and lists it as loadable.
        sample(dir.resolve("plugins/Gamma.jar"), "Gamma", "");
        assertEquals(List.of("Usage: /pm load <file.jar>", "Loadable: Gamma.jar"), run("pm load"));
        assertEquals(List.of("Gamma 1.0 loaded and enabled."), run("pm load Gamma.jar"));
        assertTrue(plugin("Gamma").isEnabled());
        // A different class proves the jar was read through a class loader of its own.
        assertNotSame(Sample.class, plugin("Gamma").getClass());

        // While Alpha is loaded its service provider is the one returned. After Alpha is unloaded,
        // Beta's must be returned, which shows the unload removed Alpha's registration.
        assertEquals("Alpha", Bukkit.getServicesManager().load(String.class));
        assertEquals(List.of("Alpha was unloaded.", "Read it back in with /pm load Alpha.jar"), run("pm unload Alpha"));
        assertNull(plugin("Alpha"));
        // Unload must leave nothing of Alpha behind: no listeners, not even the hour-long task,
        // and no command labels. The labels checked include the "al" alias and both "alpha:"
        // namespaced forms.
        assertTrue(HandlerList.getRegisteredListeners().stream().noneMatch(r -> r.plugin.getName().equals("Alpha")));
        assertTrue(Bukkit.getScheduler().getPendingTasks().stream().noneMatch(t -> t.getOwner().getName().equals("Alpha")));
        assertEquals("Beta", Bukkit.getServicesManager().load(String.class));
        for (String label : List.of("alpha", "al", "alpha:alpha", "alpha:al")) {
            assertNull(server.getCommandMap().getCommand(label), label);
        }

        Plugin beta = plugin("Beta");
        // Reload must re-read the jar, so the new instance has a class different from the old one.
        assertEquals(List.of("Beta was reloaded."), run("pm reload Beta"));
        assertTrue(plugin("Beta").isEnabled());
        assertNotSame(beta.getClass(), plugin("Beta").getClass());

        // Delta turns itself off in onEnable, and both load and reload must report that it stayed
        // disabled.
        sample(dir.resolve("plugins/Delta.jar"), "Delta", "description: 'off'\n");
        assertEquals(List.of("Delta loaded.", "it stayed disabled after loading."), run("pm load Delta.jar"));
        assertEquals(List.of("Delta was reloaded.", "it stayed disabled after loading."), run("pm reload Delta"));
    }

    @Test
    void routesSubcommandsAndRefusesWhatASenderMayNotDo() {
        // With the default config, update routes to its own help, while search and download answer
        // that the downloader is switched off.
        assertEquals("---- PlugMaster - updates ----", run("pm update").get(0));
        assertEquals("The in-game downloader is switched off.", run("pm search guard").get(0));
        assertEquals("The in-game downloader is switched off.", run("pm download guard").get(0));

        // Bob holds only plugmaster.control.info, so list is allowed. Each of the four other
        // commands must get exactly the refusal line, and Alpha still being enabled afterwards
        // shows that disable did not run.
        Recorder bob = server.join("Bob", "plugmaster.control.info");
        server.dispatchAs("Bob", "pm list");
        bob.await("3 plugin(s)", 1000);
        for (String line : List.of("pm update check", "pm search guard", "pm disable Alpha", "pm load Alpha.jar")) {
            bob.clear();
            server.dispatchAs("Bob", line);
            assertEquals(List.of("You do not have permission for that."), bob.lines(), line);
        }
        assertTrue(plugin("Alpha").isEnabled());
    }

    @Test
    void completesFirstWordPluginNamesAndLoadableJars() throws Exception {
        // Subcommands complete in a fixed order, not alphabetically. "u" narrows them to update
        // and unload, and "info A" offers plugin names.
        assertEquals(List.of("update", "search", "download", "list", "info", "enable", "disable", "load", "unload",
                "reload"), server.complete("pm "));
        assertEquals(List.of("update", "unload"), server.complete("pm u"));
        assertEquals(List.of("Alpha"), server.complete("pm info A"));
        sample(dir.resolve("plugins/Gamma.jar"), "Gamma", "");
        // Only Gamma.jar is offered for load: the jars that are already loaded do not appear.
        assertEquals(List.of("Gamma.jar"), server.complete("pm load "));
    }

    @Test
    void admitsAdminsToTheUpdateNoticeOnJoin() throws Exception {
        // Alpha 1.0 in the catalog is a copy of the installed jar, and 2.0 is a separate jar. In
        // the version template the placeholders are version, month digit and file, so 2.0 is
        // published later than 1.0.
        Path catalog = Files.createDirectories(dir.resolve("catalog"));
        Files.copy(dir.resolve("plugins/Alpha.jar"), catalog.resolve("Alpha.jar"));
        Jars.bukkit(catalog.resolve("Alpha-2.0.jar"), "Alpha", "2.0", null, 2);
        String version = "{\"version\": \"%s\", \"channel\": \"release\", \"loaders\": [\"bukkit\"], \"game_versions\": [\"1.21.4\"],"
                + " \"published\": \"2024-0%s-01T10:00:00Z\", \"file\": \"%s\"}";
        Files.writeString(catalog.resolve("catalog.json"), "{\"projects\": [{\"id\": \"al0001\", \"slug\": \"alpha\", \"title\": \"Alpha\","
                + " \"description\": \"Sample\", \"downloads\": 1, \"versions\": [" + version.formatted("1.0", 1, "Alpha.jar") + ", "
                + version.formatted("2.0", 2, "Alpha-2.0.jar") + "]}]}");
        // Port 0 takes a free port. setProperty returns the previous values, which the finally
        // block puts back.
        RepositoryServer repository = RepositoryServer.start(catalog, 0);
        String modrinth = System.setProperty("plugmaster.modrinth-api", repository.modrinthApi());
        String hangar = System.setProperty("plugmaster.hangar-api", repository.hangarApi());
        try {
            // The API properties are set after boot, so the test reloads the config and waits for
            // its reply before starting a check.
            server.dispatch("pm update reload-config");
            console.await("Config reloaded.", 5000);
            // While an earlier check is still running the command is refused, so it is sent again
            // every 20 ms until it is accepted.
            while (run("pm update check").contains("A check is already running, please wait a moment.")) {
                Thread.sleep(20);
            }
            console.await("1 update(s) available:", 10000);
            console.await("Alpha 1.0 -> 2.0", 1000);
            // A player joined without a permission list gets the notice. Bob, limited to
            // plugmaster.control.info, gets no lines at all.
            server.join("Ann").await("[PlugMaster] 1 update(s) available:", 1000);
            assertEquals(List.of(), server.join("Bob", "plugmaster.control.info").lines());
        } finally {
            System.setProperty("plugmaster.modrinth-api", modrinth);
            System.setProperty("plugmaster.hangar-api", hangar);
            repository.stop();
        }
    }

    @Test
    void serviceStopsOnDisable() throws Exception {
        // After reload-config the test expects a live thread named "PlugMaster". server is set to
        // null so the AfterEach hook does not stop the server a second time.
        server.dispatch("pm update reload-config");
        console.await("Config reloaded.", 5000);
        assertTrue(updaterThreadAlive());
        server.stop();
        server = null;
        // The test polls for up to 50 × 100 ms = 5 s for the thread to end.
        for (int i = 0; i < 50 && updaterThreadAlive(); i++) {
            Thread.sleep(100);
        }
        assertFalse(updaterThreadAlive());
    }

    static boolean updaterThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("PlugMaster") && t.isAlive());
    }
}
