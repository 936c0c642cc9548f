/*
 * Stand-in for the Modrinth and Hangar web APIs (unreachable here): the catalog the repository
 * server answers from. It reads <folder>/catalog.json, hashes each version's jar (sha1, sha256)
 * and offers the lookups and filters both APIs are built on.
 */
package de.garberel.plugmaster.standin.repository;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** One reading of {@code catalog.json}. */
final class Catalog {

    /** A project with its versions. */
    static final class Project {
        String id;
        String slug;
        String title;
        String description;
        long downloads;
        String hangarOwner;
        String hangarSlug;
        boolean onModrinth;
        final List<Version> versions = new ArrayList<>();

        /** Union of the versions' loaders (Modrinth search categories). */
        Set<String> loaders() {
            Set<String> out = new LinkedHashSet<>();
            versions.forEach(v -> out.addAll(v.loaders));
            return out;
        }

        /** Union of the versions' game versions. */
        Set<String> gameVersions() {
            Set<String> out = new LinkedHashSet<>();
            versions.forEach(v -> out.addAll(v.gameVersions));
            return out;
        }

        /** Whether every word of the query occurs in the title, slug or description. */
        boolean matches(String query) {
            String text = (title + " " + slug + " " + description).toLowerCase(Locale.ROOT);
            for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
                if (!text.contains(word)) {
                    return false;
                }
            }
            return true;
        }

        /** Versions newest first by publish date. */
        List<Version> newestFirst() {
            List<Version> out = new ArrayList<>(versions);
            out.sort(Comparator.comparing((Version v) -> v.published).reversed());
            return out;
        }
    }

    /** One published version and its jar. */
    static final class Version {
        Project project;
        String number;
        String channel;
        List<String> loaders;
        List<String> gameVersions;
        String published;
        /** The jar in the catalog folder, or null for an external version. */
        Path file;
        /** The external link, or null for a jar in the catalog folder. */
        String url;
        String sha1;
        String sha256;
        long size;

        String fileName() {
            String name = file != null ? file.getFileName().toString() : url;
            return name.substring(name.lastIndexOf('/') + 1);
        }

        /** Whether the version fits: one of its loaders and one of its game versions is asked for. */
        boolean fits(Collection<String> wantedLoaders, Collection<String> wantedGameVersions) {
            return (wantedLoaders == null || wantedLoaders.stream().anyMatch(loaders::contains))
                    && (wantedGameVersions == null || wantedGameVersions.stream().anyMatch(gameVersions::contains));
        }

        /** Hangar platform keys, from the loaders. */
        Set<String> platforms() {
            Set<String> out = new LinkedHashSet<>();
            for (String loader : loaders) {
                switch (loader.toLowerCase(Locale.ROOT)) {
                    case "paper", "spigot", "bukkit", "purpur", "folia" -> out.add("PAPER");
                    case "bungeecord", "waterfall" -> out.add("WATERFALL");
                    case "velocity" -> out.add("VELOCITY");
                    default -> { }
                }
            }
            return out;
        }
    }

    final List<Project> projects = new ArrayList<>();

    static Catalog read(Path folder) throws IOException {
        JsonObject root = JsonParser.parseString(
                Files.readString(folder.resolve("catalog.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        Catalog catalog = new Catalog();
        for (JsonElement element : root.getAsJsonArray("projects")) {
            JsonObject p = element.getAsJsonObject();
            Project project = new Project();
            project.id = text(p, "id", null);
            if (project.id == null) {
                throw new IOException("catalog.json: a project has no id");
            }
            project.slug = text(p, "slug", project.id);
            project.title = text(p, "title", project.slug);
            project.description = text(p, "description", "");
            project.downloads = p.has("downloads") ? p.get("downloads").getAsLong() : 0;
            project.onModrinth = !p.has("modrinth") || p.get("modrinth").getAsBoolean();
            if (p.has("hangar")) {
                JsonObject hangar = p.getAsJsonObject("hangar");
                project.hangarOwner = text(hangar, "owner", null);
                project.hangarSlug = text(hangar, "slug", project.slug);
            }
            JsonArray versions = p.has("versions") ? p.getAsJsonArray("versions") : new JsonArray();
            for (JsonElement ve : versions) {
                project.versions.add(version(folder, project, ve.getAsJsonObject()));
            }
            catalog.projects.add(project);
        }
        return catalog;
    }

    private static Version version(Path folder, Project project, JsonObject v) throws IOException {
        Version version = new Version();
        version.project = project;
        version.number = text(v, "version", null);
        if (version.number == null) {
            throw new IOException("catalog.json: a version of " + project.id + " has no version number");
        }
        version.channel = text(v, "channel", "release").toLowerCase(Locale.ROOT);
        version.loaders = list(v, "loaders");
        version.gameVersions = list(v, "game_versions");
        version.published = text(v, "published", "");
        version.url = text(v, "url", null);
        String file = text(v, "file", null);
        if (file != null) {
            version.file = folder.resolve(file);
            byte[] bytes = Files.readAllBytes(version.file);
            version.size = bytes.length;
            version.sha1 = digest("SHA-1", bytes);
            version.sha256 = digest("SHA-256", bytes);
        } else if (version.url == null) {
            throw new IOException("catalog.json: version " + version.number + " of " + project.id
                    + " has neither file nor url");
        }
        return version;
    }

    /** The Modrinth project holding the jar with this sha1, or null. */
    Version byModrinthSha1(String sha1) {
        for (Project project : projects) {
            for (Version version : project.versions) {
                if (project.onModrinth && sha1.equalsIgnoreCase(version.sha1)) {
                    return version;
                }
            }
        }
        return null;
    }

    /** The Modrinth project with this id or slug, or null. */
    Project modrinthProject(String idOrSlug) {
        for (Project project : projects) {
            if (project.onModrinth && (project.id.equals(idOrSlug) || project.slug.equalsIgnoreCase(idOrSlug))) {
                return project;
            }
        }
        return null;
    }

    /** The Hangar project of this owner and slug (case ignored), or null. */
    Project hangarProject(String owner, String slug) {
        for (Project project : projects) {
            if (project.hangarOwner != null && project.hangarOwner.equalsIgnoreCase(owner)
                    && project.hangarSlug.equalsIgnoreCase(slug)) {
                return project;
            }
        }
        return null;
    }

    private static String text(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    private static List<String> list(JsonObject object, String key) {
        List<String> out = new ArrayList<>();
        if (object.has(key)) {
            object.getAsJsonArray(key).forEach(e -> out.add(e.getAsString()));
        }
        return out;
    }

    private static String digest(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
