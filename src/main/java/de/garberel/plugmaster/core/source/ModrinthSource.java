/*
 * Connects installed plugins to the Modrinth API, identifying each jar by its SHA-1. identify and
 * latestBulk each send one batched POST with all hashes and return maps keyed by the lower-cased
 * hash: identify gives a Match with project id and publish date, and latestBulk gives the latest
 * version filtered to this server's loaders and, optionally, game versions. candidateFrom turns a
 * version object plus its Match into an UpdateCandidate, rejecting versions that are not later by
 * date or whose file is already installed. newestVersion, check and downloadFor fetch one
 * project's versions with the same filters, and search queries the plugin index. The loader list
 * comes from the platform's server type, while allowedChannels and strictGameVersion come from the
 * shared config.
 */
package de.garberel.plugmaster.core.source;

import de.garberel.plugmaster.core.UpdaterConfig;
import de.garberel.plugmaster.core.model.InstalledPlugin;
import de.garberel.plugmaster.core.model.UpdateCandidate;
import de.garberel.plugmaster.core.platform.PlatformAdapter;
import de.garberel.plugmaster.core.util.Http;
import de.garberel.plugmaster.core.util.Json;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Modrinth (api.modrinth.com/v2).
 *
 * <p>Installed plugins are identified by the SHA-1 checksum of their jar.
 */
public final class ModrinthSource {

    /**
     * Passed as the source name into every UpdateCandidate built here.
     */
    public static final String NAME = "Modrinth";
    private static final String API = "https://api.modrinth.com/v2";

    /** Upper bound for the patch versions listed by {@link #gameVersionFamily(String)}. */
    private static final int MAX_PATCH = 30;

    /** The Modrinth project and publish date of an installed jar. */
    public static final class Match {
        /**
         * The id Modrinth assigned; newestVersion falls back to it when a version lacks
         * project_id.
         */
        public final String projectId;
        /**
         * Raw date string from the API, or null; candidateFrom compares it by plain string order.
         */
        public final String datePublished;

        Match(String projectId, String datePublished) {
            this.projectId = projectId;
            this.datePublished = datePublished;
        }
    }

    private final Http http;
    private final UpdaterConfig config;
    private final PlatformAdapter platform;
    /** Base URL of the API, from the system property plugmaster.modrinth-api when set. */
    private final String api;

    public ModrinthSource(Http http, UpdaterConfig config, PlatformAdapter platform) {
        this.http = http;
        this.config = config;
        this.platform = platform;
        this.api = System.getProperty("plugmaster.modrinth-api", API);
    }

    /**
     * Resolve each installed plugin to a Modrinth project id via the jar's
     * checksum, in one batched request. Plugins Modrinth does not know are
     * simply absent from the result.
     */
    public Map<String, Match> identify(List<InstalledPlugin> plugins) throws IOException {
        // A fresh map is returned even when empty, so callers never get null.
        Map<String, Match> result = new HashMap<>();
        if (plugins.isEmpty()) {
            return result;
        }
        // No loader or game-version filters here, so a jar is found whatever platform it was
        // published for.
        Object response = Json.parse(http.postJson(api + "/version_files", hashBody(plugins, false)));
        Map<String, Object> map = Json.asMap(response);
        if (map == null) {
            return result;
        }
        for (Map.Entry<String, Object> file : map.entrySet()) {
            String projectId = Json.string(file.getValue(), "project_id");
            // Entries without a project_id are dropped, leaving that hash absent from the result.
            if (projectId == null) {
                continue;
            }
            String datePublished = Json.string(file.getValue(), "date_published");
            // Keys are lower-cased so callers can look up by a lower-case hash whatever case the
            // response used.
            result.put(file.getKey().toLowerCase(Locale.ROOT), new Match(projectId, datePublished));
        }
        return result;
    }

    /**
     * Latest version of every identified plugin for this server, fetched as ONE
     * batched request. Keyed by the file's sha1.
     */
    public Map<String, Object> latestBulk(List<InstalledPlugin> plugins) throws IOException {
        Map<String, Object> result = new HashMap<>();
        if (plugins.isEmpty()) {
            return result;
        }
        // Same hash list as identify, but with filters, so the returned version already fits this
        // server.
        Object response = Json.parse(http.postJson(api + "/version_files/update", hashBody(plugins, true)));
        Map<String, Object> map = Json.asMap(response);
        if (map == null) {
            return result;
        }
        for (Map.Entry<String, Object> version : map.entrySet()) {
            // A null value means no update for that hash, and it is left out of the map.
            if (version.getValue() == null) {
                continue;
            }
            result.put(version.getKey().toLowerCase(Locale.ROOT), version.getValue());
        }
        return result;
    }

    /** Whether the version's type is an allowed channel; versions without a type are allowed. */
    public boolean channelAllowed(Object version) {
        String type = Json.string(version, "version_type");
        // Example: allowedChannels holding only "release" rejects a type of "Beta", because the
        // type is lower-cased to "beta" first.
        return type == null || config.allowedChannels.contains(type.toLowerCase(Locale.ROOT));
    }

    /**
     * Latest allowed Modrinth version for a project, filtered to this platform's
     * loaders and (when {@code strictGameVersion} is on) this server's Minecraft
     * version.
     *
     * @return the newest acceptable version, or {@code null}
     */
    public Object newestVersion(String projectId) throws IOException {
        StringBuilder url = new StringBuilder(api + "/project/" + encode(projectId) + "/version");
        // The loader list is written as a JSON array and URL-encoded into the query string.
        url.append("?loaders=").append(encode(Json.array(platform.serverType().loaders())));
        List<String> gameVersions = gameVersions();
        if (!gameVersions.isEmpty()) {
            url.append("&game_versions=").append(encode(Json.array(gameVersions)));
        }
        List<Object> versions = Json.asList(Json.parse(http.get(url.toString())));
        if (versions == null || versions.isEmpty()) {
            return null;
        }
        Object newest = null;
        // The first allowed version is always taken; a later one replaces it only if its date
        // string sorts strictly after, so ties keep the earlier list entry and undated versions
        // lose to dated ones.
        String newestDate = "";
        for (Object version : versions) {
            if (!channelAllowed(version)) {
                continue;
            }
            String datePublished = Json.string(version, "date_published");
            if (datePublished == null) {
                datePublished = "";
            }
            if (newest == null || datePublished.compareTo(newestDate) > 0) {
                newest = version;
                newestDate = datePublished;
            }
        }
        return newest;
    }

    /** A project found through a name search. */
    public static final class Hit {
        public final String slug;
        public final String title;
        public final String description;
        public final int downloads;

        Hit(String slug, String title, String description, int downloads) {
            this.slug = slug;
            this.title = title;
            this.description = description;
            this.downloads = downloads;
        }
    }

    /**
     * Search Modrinth's plugin index by name.
     *
     * <p>Scoped to {@code project_type:plugin} plus this platform's loaders
     * and, when {@code strictGameVersion} is on, this server's Minecraft
     * version family.
     */
    public List<Hit> search(String query, int limit) throws IOException {
        // The limit is clamped to 1 through 20: 0 becomes 1 and 50 becomes 20.
        String url = api + "/search?limit=" + Math.max(1, Math.min(limit, 20))
                + "&index=relevance&query=" + encode(query)
                + "&facets=" + encode(searchFacets());
        // A response without a hits list yields an empty result rather than an error.
        List<Object> hits = Json.asList(Json.child(Json.parse(http.get(url)), "hits"));
        List<Hit> out = new ArrayList<>();
        if (hits == null) {
            return out;
        }
        for (Object hit : hits) {
            String slug = Json.string(hit, "slug");
            if (slug == null) {
                continue;
            }
            String title = Json.string(hit, "title");
            // The title falls back to the slug, and a missing download count becomes 0.
            out.add(new Hit(slug, title == null ? slug : title,
                    Json.string(hit, "description"), Json.integer(hit, "downloads", 0)));
        }
        return out;
    }

    /**
     * Example with loaders paper and spigot and versions 1.21 and 1.21.1:
     * [["project_type:plugin"],["categories:paper","categories:spigot"],["versions:1.21","versions:1.21.1"]];
     * groups are ANDed together and entries within a group are ORed.
     */
    private String searchFacets() {
        // One facet group holding the loaders as an OR; a second group for game versions.
        StringBuilder facets = new StringBuilder("[[\"project_type:plugin\"],[");
        List<String> loaders = platform.serverType().loaders();
        for (int i = 0; i < loaders.size(); i++) {
            if (i > 0) {
                facets.append(',');
            }
            // Each value is JSON-escaped because it sits inside a quoted string in the facet JSON.
            facets.append('"').append("categories:").append(Json.escape(loaders.get(i))).append('"');
        }
        facets.append(']');
        List<String> gameVersions = gameVersions();
        if (!gameVersions.isEmpty()) {
            facets.append(",[");
            for (int i = 0; i < gameVersions.size(); i++) {
                if (i > 0) {
                    facets.append(',');
                }
                facets.append('"').append("versions:").append(Json.escape(gameVersions.get(i))).append('"');
            }
            facets.append(']');
        }
        return facets.append(']').toString();
    }

    /** A version's primary file, ready to install from. */
    public static final class Download {
        public final String url;
        public final String fileName;
        /** Modrinth's recorded sha1, or {@code null} if the file carries none. */
        public final String sha1;
        public final String versionNumber;

        Download(String url, String fileName, String sha1, String versionNumber) {
            this.url = url;
            this.fileName = fileName;
            this.sha1 = sha1;
            this.versionNumber = versionNumber;
        }
    }

    /**
     * Newest platform-compatible version of the given project, resolved to its
     * primary file.
     */
    public Download downloadFor(String slugOrId) throws IOException {
        // Uses the same channel, loader and game-version filters as update checks, so a fresh
        // install gets what an update would.
        Object version = newestVersion(slugOrId);
        if (version == null) {
            return null;
        }
        // No primary or .jar file means nothing to install, and the method returns null.
        Object file = primaryFile(version);
        if (file == null) {
            return null;
        }
        String url = Json.string(file, "url");
        String fileName = Json.string(file, "filename");
        if (url == null || fileName == null) {
            return null;
        }
        String versionNumber = Json.string(version, "version_number");
        // The label falls back from version_number to name, then to "?".
        if (versionNumber == null) {
            versionNumber = Json.string(version, "name");
        }
        // The sha1 may be null when the file lists no hashes.
        return new Download(url, fileName, Json.string(Json.child(file, "hashes"), "sha1"),
                versionNumber == null ? "?" : versionNumber);
    }

    /**
     * The update candidate for an identified plugin, or {@code null}
     * when Modrinth has nothing newer or hosts no installable file.
     *
     * @param match the identity Modrinth assigned
     */
    public UpdateCandidate check(InstalledPlugin plugin, Match match) throws IOException {
        // A project with no acceptable version gives no candidate.
        Object newest = newestVersion(match.projectId);
        if (newest == null) {
            return null;
        }
        return candidateFrom(plugin, match, newest);
    }

    /**
     * Turn a Modrinth version response into a candidate, or {@code null} when
     * there is nothing to update to: the version is no newer, it has no
     * installable file, or its file is byte-identical to what is installed.
     */
    public UpdateCandidate candidateFrom(InstalledPlugin plugin, Match match, Object version) {
        String datePublished = Json.string(version, "date_published");
        if (datePublished == null) {
            datePublished = "";
        }
        // A version without a date never counts as newer than a dated installed one.
        if (match.datePublished != null && datePublished.compareTo(match.datePublished) <= 0) {
            return null;
        }

        Object file = primaryFile(version);
        if (file == null) {
            return null; // no installable file
        }
        String sha1 = Json.string(Json.child(file, "hashes"), "sha1");
        // Compared case-insensitively against the installed jar's hash, so a re-upload of the same
        // bytes never shows as an update.
        if (sha1 != null && sha1.equalsIgnoreCase(plugin.sha1())) {
            return null; // already current, whatever the version string claims
        }
        String downloadUrl = Json.string(file, "url");
        if (downloadUrl == null) {
            return null;
        }
        String newVersion = Json.string(version, "version_number");
        if (newVersion == null) {
            newVersion = Json.string(version, "name");
        }
        if (newVersion == null) {
            newVersion = "?";
        }
        String projectId = Json.string(version, "project_id");
        if (projectId == null) {
            // Falls back to the identified project when the version object omits its project_id.
            projectId = match.projectId;
        }
        // The version label is encoded as a path segment, so a space becomes "%20" in the page link.
        String page = "https://modrinth.com/project/" + projectId + "/version/" + encode(newVersion).replace("+", "%20");
        return new UpdateCandidate(plugin, NAME, newVersion, downloadUrl, sha1, "SHA-1", page, null);
    }

    /** Body for Modrinth's bulk endpoints: {@code {"hashes": [...], "algorithm": "sha1", ...filters}}. */
    private String hashBody(List<InstalledPlugin> plugins, boolean withFilters) {
        List<String> hashes = new ArrayList<>(plugins.size());
        for (InstalledPlugin plugin : plugins) {
            hashes.add(plugin.sha1());
        }
        StringBuilder body = new StringBuilder();
        // Hashes are sent in the order of the plugin list; the response is matched back by hash,
        // not by position.
        body.append("{\"hashes\":").append(Json.array(hashes)).append(",\"algorithm\":\"sha1\"");
        if (withFilters) {
            // Filters are added only for the update endpoint; the lookup endpoint gets the bare
            // hash list.
            body.append(",\"loaders\":").append(Json.array(platform.serverType().loaders()));
            List<String> gameVersions = gameVersions();
            if (!gameVersions.isEmpty()) {
                body.append(",\"game_versions\":").append(Json.array(gameVersions));
            }
        }
        return body.append('}').toString();
    }

    /**
     * The {@code game_versions} filter to apply, or empty for "no filter".
     * Only applied with {@code strictGameVersion} on, and never on proxies.
     */
    private List<String> gameVersions() {
        // Proxies and servers with strictGameVersion off get an empty list, which callers treat as
        // "send no game-version filter".
        return config.strictGameVersion && !platform.serverType().isProxy()
                ? gameVersionFamily(platform.gameVersion())
                : Collections.<String>emptyList();
    }

    /**
     * The game versions accepted for a server on {@code version}: the bare
     * minor series plus every patch up to and including the server's own
     * (capped at {@link #MAX_PATCH}).
     *
     * <p>A version with fewer than three parts, or whose parts do not start
     * with digits, is returned as-is.
     */
    public static List<String> gameVersionFamily(String version) {
        List<String> out = new ArrayList<>();
        if (version == null || version.trim().isEmpty()) {
            return out;
        }
        String trimmed = version.trim();
        String[] parts = trimmed.split("\\.");
        // Example: "1.21" has only two parts and comes back as ["1.21"] unchanged.
        if (parts.length < 3) {
            out.add(trimmed);
            return out;
        }

        int major = leadingInt(parts[0]);
        int minor = leadingInt(parts[1]);
        int patch = leadingInt(parts[2]);
        if (major < 0 || minor < 0 || patch < 0) {
            out.add(trimmed); // not a release we can reason about — send it as-is
            return out;
        }

        // Example: "1.20.4" gives ["1.20", "1.20.1", "1.20.2", "1.20.3", "1.20.4"]; patch 0 gives
        // only "1.20", and "1.21.1-rc" reads patch 1.
        String base = major + "." + minor;
        // The bare series ("1.21") covers plugins that do not pin a patch.
        out.add(base);
        // A patch above 30 is cut off at 30, so the list never exceeds 31 entries.
        for (int p = 1; p <= Math.min(patch, MAX_PATCH); p++) {
            out.add(base + "." + p);
        }
        return out;
    }

    /** The leading run of decimal digits, or -1 if there is none. */
    private static int leadingInt(String token) {
        // Example: "4-pre" gives 4, while "x1" has no leading digit and gives -1.
        int end = 0;
        while (end < token.length() && Character.isDigit(token.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return -1;
        }
        try {
            return Integer.parseInt(token.substring(0, end));
        } catch (NumberFormatException e) {
            // A digit run too long for an int also counts as unparseable.
            return -1;
        }
    }

    private Object primaryFile(Object version) {
        List<Object> files = Json.asList(Json.child(version, "files"));
        if (files == null || files.isEmpty()) {
            return null;
        }
        for (Object file : files) {
            // An explicit primary flag wins; otherwise the first file whose name ends in ".jar"
            // (any case) is used.
            if (Json.bool(file, "primary", false)) {
                return file;
            }
        }
        for (Object file : files) {
            String name = Json.string(file, "filename");
            if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                return file;
            }
        }
        return null; // no primary file and no jar
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
