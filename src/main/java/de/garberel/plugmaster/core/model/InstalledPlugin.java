/*
 * Immutable holder that ties a plugin jar's path to the name, version, authors and website read
 * from its descriptor, plus the jar's SHA-1. It only stores what the constructor is given and
 * derives nothing except the file name and a display label.
 */
package de.garberel.plugmaster.core.model;

import java.nio.file.Path;
import java.util.List;

/**
 * Representation of a locally installed plugin: which jar it comes from plus
 * the metadata read from the plugin descriptor and the SHA-1 of the local jar.
 */
public final class InstalledPlugin {

    private final Path file;
    private final String name;
    private final String version;
    private final List<String> authors;
    private final String website;
    private final String sha1;

    public InstalledPlugin(Path file, String name, String version, List<String> authors, String website, String sha1) {
        this.file = file;
        this.name = name;
        this.version = version;
        this.authors = authors;
        this.website = website;
        this.sha1 = sha1;
    }

    /** Path to the plugin jar in the plugin folder. */
    public Path file() {
        return file;
    }

    /** File name of the jar (for example {@code EssentialsX-2.20.0.jar}). */
    public String fileName() {
        // Takes the last element of the path, so the path must name a file rather than a bare
        // root.
        return file.getFileName().toString();
    }

    /** Plugin name from the descriptor. */
    public String name() {
        return name;
    }

    /** Plugin version from the descriptor. */
    public String version() {
        return version;
    }

    /** Authors from the descriptor. */
    public List<String> authors() {
        return authors;
    }

    /** Website from the descriptor. */
    public String website() {
        return website;
    }

    /** SHA-1 of the local jar file. */
    public String sha1() {
        return sha1;
    }

    @Override
    public String toString() {
        // Readable label for logs and messages: name Foo, version 1.2 and file plugins/Foo-1.2.jar
        // give 'Foo v1.2 (Foo-1.2.jar)'.
        return name + " v" + version + " (" + fileName() + ")";
    }
}
