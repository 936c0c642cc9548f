package de.garberel.plugmaster.it;

import de.garberel.plugmaster.standin.bukkit.StandInServer;
import de.garberel.plugmaster.standin.repository.RepositoryServer;
import de.garberel.plugmaster.testing.Jars;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A Bukkit stand-in host with the built plug-in, pointed at a repository server on a catalog of its own. */
final class RepoHost implements AutoCloseable {

    static final String APIS = "plugmaster.modrinth-api plugmaster.hangar-api";

    final Path server;
    final Path plugins;
    final Path catalog;
    final Path data;
    final Path staging;
    RepositoryServer repo;
    StandInServer host;
    private final List<String> saved = new ArrayList<>();
    private int seed;

    RepoHost(Path dir) throws Exception {
        server = dir.resolve("server");
        plugins = server.resolve("plugins");
        data = plugins.resolve("PlugMaster");
        staging = plugins.resolve("update");
        catalog = Files.createDirectories(dir.resolve("catalog"));
        repo = RepositoryServer.start(catalog, 0);
        saved.add(System.setProperty("plugmaster.modrinth-api", repo.modrinthApi()));
        saved.add(System.setProperty("plugmaster.hangar-api", repo.hangarApi()));
        Jars.bukkit(plugins.resolve("Unlisted.jar"), "Unlisted", "1.0", null, 0);
    }

    /** The catalog jar {@code <name>-<version>.jar}, written when missing. */
    Path jar(String name, String version, String extraYaml) throws Exception {
        Path jar = catalog.resolve(name + "-" + version + ".jar");
        return Files.exists(jar) ? jar : Jars.bukkit(jar, name, version, extraYaml, ++seed);
    }

    /** Installs the catalog jar of that version as plugins/{@code <name>}.jar. */
    void installed(String name, String version, String extraYaml) throws Exception {
        Files.copy(jar(name, version, extraYaml), plugins.resolve(name + ".jar"));
    }

    /** Installed with a Hangar website link Own/{@code <name>}. */
    void onHangar(String name, String version) throws Exception {
        installed(name, version, "website: https://hangar.papermc.io/Own/" + name + "\n");
    }

    /** Project extras: served on Hangar only, as Own/{@code <name>}. */
    static String hangar(String name) {
        return ",'modrinth':false,'hangar':{'owner':'Own','slug':'" + name + "'}";
    }

    /** A project; each version spec is "version channel day [gameVersions] [loaders]" or raw JSON. */
    String p(String name, String extra, String... specs) throws Exception {
        List<String> versions = new ArrayList<>();
        for (String spec : specs) {
            String[] s = spec.split(" ");
            if (!spec.startsWith("{")) {
                jar(name, s[0], null);
                spec = String.format("{'version':'%s','channel':'%s','published':'2024-01-%02dT00:00:00Z',"
                        + "'file':'%s-%1$s.jar','game_versions':['%s'],'loaders':['%s']}", s[0], s[1],
                        Integer.parseInt(s[2]), name, s.length > 3 ? s[3].replace(",", "','") : "1.21.4",
                        s.length > 4 ? s[4].replace(",", "','") : "paper','bukkit");
            }
            versions.add(spec);
        }
        return "{'id':'id-" + name + "','slug':'" + name.toLowerCase(Locale.ROOT) + "','title':'" + name + "'"
                + extra + ",'versions':[" + String.join(",", versions) + "]}";
    }

    void catalog(String... projects) throws Exception {
        Files.writeString(catalog.resolve("catalog.json"),
                ("{'projects':[" + String.join(",", projects) + "]}").replace('\'', '"'));
    }

    /** Writes config.yml (check-on-startup: false unless given), adds the plug-in jar and boots. */
    RepoHost boot(String config) throws Exception {
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"),
                (config.contains("check-on-startup") ? "" : "check-on-startup: false\n") + config);
        Files.copy(Path.of(System.getProperty("plugmaster.jar")), plugins.resolve("PlugMaster.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        host = StandInServer.boot(server.toFile());
        return this;
    }

    /** Rewrites config.yml and reloads it. */
    void config(String config) throws Exception {
        Files.writeString(data.resolve("config.yml"), "check-on-startup: false\n" + config);
        run("pm update reload-config", "Config reloaded.");
    }

    /** Runs a console command once the previous one is done, waits for the line holding {@code last}; answers all lines. */
    String run(String command, String last) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            host.console().clear();
            host.dispatch(command);
            if (!host.console().lines().contains("A check is already running, please wait a moment.")) {
                break;
            }
            Thread.sleep(50);
        }
        host.console().await(last, 20_000);
        return String.join("\n", host.console().lines());
    }

    /** A check; its report ends with the unmatched plugins (Unlisted at least). */
    String check() throws InterruptedException {
        return run("pm update check", "plugin(s) ");
    }

    @Override
    public void close() {
        if (host != null) {
            host.stop();
        }
        repo.stop();
        String[] keys = APIS.split(" ");
        for (int i = 0; i < keys.length; i++) {
            if (saved.get(i) == null) {
                System.clearProperty(keys[i]);
            } else {
                System.setProperty(keys[i], saved.get(i));
            }
        }
    }
}
