package de.garberel.plugmaster.testing;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes plugin jars for tests: one descriptor plus a stored filler, so a jar passes the size check. */
public final class Jars {

    private Jars() {}

    /**
     * @param descriptor entry name, e.g. plugin.yml, bungee.yml or velocity-plugin.json
     * @param seed       varies the filler, so two jars with the same descriptor differ in hash
     */
    public static Path plugin(Path jar, String descriptor, String text, int seed) throws IOException {
        Files.createDirectories(jar.toAbsolutePath().getParent());
        byte[] filler = new byte[2048];
        new Random(seed).nextBytes(filler);
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            if (descriptor != null) {
                zip.putNextEntry(new ZipEntry(descriptor));
                zip.write(text.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            ZipEntry entry = new ZipEntry("filler.bin");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(filler.length);
            CRC32 crc = new CRC32();
            crc.update(filler);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(filler);
            zip.closeEntry();
        }
        return jar;
    }

    /** A Bukkit plugin jar with a plugin.yml naming {@code name} and {@code version}; extra lines are appended. */
    public static Path bukkit(Path jar, String name, String version, String extraYaml, int seed) throws IOException {
        return plugin(jar, "plugin.yml", "name: " + name + "\nversion: '" + version + "'\nmain: none.Main\n"
                + (extraYaml == null ? "" : extraYaml), seed);
    }
}
