/*
 * Builds a plugins folder with one jar for each descriptor kind (plugin.yml, bungee.yml,
 * velocity-plugin.json), plus three jars the scan must leave out. It scans that folder with a
 * PluginScanner built on a VelocityAdapter and checks the records it returns. The expected values
 * set the parser rules: YAML comments and quotes are stripped, a blank JSON name falls back to the
 * id, missing keys give null, and the result is sorted by name.
 */
package de.garberel.plugmaster.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.garberel.plugmaster.core.model.InstalledPlugin;
import de.garberel.plugmaster.core.util.Hashing;
import de.garberel.plugmaster.testing.Jars;
import de.garberel.plugmaster.velocity.VelocityAdapter;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class PluginScannerTest {

    @TempDir
    Path plugins;

    @Test
    void scanReadsEveryDescriptorKindSkipsNamelessJarsAndSortsByName() throws Exception {
        // The returned path is kept so the expected SHA-1 can later be computed from the same
        // bytes. The YAML has a leading comment line, one unquoted and one single-quoted author, a
        // trailing "# site" comment after the website, and a nested commands block, and the
        // scanner has to read past all of them.
        Path yml = Jars.plugin(plugins.resolve("we.jar"), "plugin.yml", "# WorldEdit\nname: worldedit\n"
                + "version: \"7.2.14\"\nmain: a.B\nauthors:\n- sk89q\n- 'Wizjany'\n"
                + "website: https://example.org/we # site\ncommands:\n  we:\n    aliases: [w, \"e\"]\n", 1);
        Jars.plugin(plugins.resolve("luck.jar"), "bungee.yml", "name: LuckPerms\nversion: 5.4\nauthor: Luck\n", 2);
        // The name here is only spaces, so the expected listed name "essentials" has to come from
        // the id.
        Jars.plugin(plugins.resolve("vel.jar"), "velocity-plugin.json",
                "{\"id\":\"essentials\",\"name\":\"  \",\"version\":\"2.0\",\"authors\":[\"md\",\"kash\"]}", 3);
        // These three jars must not appear in the result: this one has neither id nor name, the
        // next has no name key, and the last has no descriptor at all.
        Jars.plugin(plugins.resolve("noname.jar"), "velocity-plugin.json", "{\"version\":\"1\"}", 4);
        Jars.plugin(plugins.resolve("bare.jar"), "plugin.yml", "version: 1\nmain: a.B\n", 5);
        Jars.plugin(plugins.resolve("lib.jar"), null, null, 6);

        PluginScanner scanner = new PluginScanner(new VelocityAdapter(null,
                LoggerFactory.getLogger("test"), plugins.resolve("plugmaster")));
        List<InstalledPlugin> found = scanner.scan();

        // The expected order is case-insensitive: "essentials" < "LuckPerms" < "worldedit". A
        // plain case-sensitive order would put "LuckPerms" first, because upper-case letters sort
        // before lower-case ones.
        assertEquals(List.of("essentials", "LuckPerms", "worldedit"), found.stream().map(InstalledPlugin::name).toList());
        InstalledPlugin vel = found.get(0);
        assertEquals("2.0", vel.version());
        assertEquals(List.of("md", "kash"), vel.authors());
        InstalledPlugin luck = found.get(1);
        assertEquals(List.of("Luck"), luck.authors());
        assertEquals("5.4", luck.version());
        // A bungee.yml without a website key must give null, not an empty string.
        assertNull(luck.website());
        InstalledPlugin we = found.get(2);
        assertEquals("7.2.14", we.version());
        assertEquals(List.of("sk89q", "Wizjany"), we.authors());
        assertEquals("https://example.org/we", we.website());
        // The hash is taken over the whole jar file, so it equals Hashing.sha1 of the path that
        // Jars.plugin returned.
        assertEquals(Hashing.sha1(yml), we.sha1());
        assertEquals("we.jar", we.fileName());
    }
}
