/*
 * Looks up installed plugins on the Hangar repository and checks them for newer versions. identify
 * turns a plugin into an "Author/Slug" string, either from its website link without any network
 * call or from a name search that must single out one project. check takes that string, fetches
 * the project's versions, keeps the first one whose channel is allowed and which offers a download
 * for this server's platform, and turns it into an UpdateCandidate. The candidate carries either a
 * direct download with an optional SHA-256 or only a page link and a reason. The injected Http,
 * UpdaterConfig and PlatformAdapter are only read, and the config supplies the author rule and the
 * allowed channels.
 */
package de.garberel.plugmaster.core.source;

import de.garberel.plugmaster.core.PluginScanner;
import de.garberel.plugmaster.core.UpdaterConfig;
import de.garberel.plugmaster.core.model.InstalledPlugin;
import de.garberel.plugmaster.core.model.UpdateCandidate;
import de.garberel.plugmaster.core.platform.PlatformAdapter;
import de.garberel.plugmaster.core.platform.ServerType;
import de.garberel.plugmaster.core.util.Http;
import de.garberel.plugmaster.core.util.Json;
import de.garberel.plugmaster.core.util.Versions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hangar (hangar.papermc.io) — the PaperMC plugin repository.
 *
 * <p>Identification uses the project page URL from the plugin descriptor
 * ({@code website}) and otherwise falls back to a confirmed name search.
 */
public final class HangarSource {

    /**
     * Passed as the source name into every UpdateCandidate built here.
     */
    public static final String NAME = "Hangar";
    private static final String API = "https://hangar.papermc.io/api/v1";

    /**
     * Matches the Hangar project page embedded in a descriptor's website,
     * e.g. {@code https://hangar.papermc.io/Author/PluginName}.
     */
    private static final Pattern PROJECT_LINK =
            Pattern.compile("hangar\\.papermc\\.io/([^/\\s?#]+)/([^/\\s?#]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Used for every API request; HTTP failures other than not-found are thrown on to the caller.
     */
    private final Http http;
    /**
     * Read for hangarRequireAuthorMatch during search and for allowedChannels during checks.
     */
    private final UpdaterConfig config;
    /**
     * Its server type decides which Hangar download key is looked up.
     */
    private final PlatformAdapter platform;
    /** Base URL of the API, from the system property plugmaster.hangar-api when set. */
    private final String api;

    public HangarSource(Http http, UpdaterConfig config, PlatformAdapter platform) {
        this.http = http;
        this.config = config;
        this.platform = platform;
        this.api = System.getProperty("plugmaster.hangar-api", API);
    }

    /**
     * Identify a plugin on Hangar: from its {@code website} link if it points
     * at a project page, otherwise by a name search whose result is
     * <em>confirmed</em> by {@linkplain PluginScanner#normalizeName exact
     * normalized name} (and, if configured, author match) before it counts.
     *
     * @return the project as {@code "Author/Slug"}, or {@code null}
     */
    public String identify(InstalledPlugin plugin) throws IOException {
        // A matching website link wins outright, so the search request is made only when there is
        // no usable link.
        String fromWebsite = fromWebsite(plugin.website());
        if (fromWebsite != null) {
            return fromWebsite;
        }
        return fromSearch(plugin);
    }

    private String fromWebsite(String website) {
        if (website == null) {
            return null;
        }
        Matcher matcher = PROJECT_LINK.matcher(website);
        if (!matcher.find()) {
            return null;
        }
        String author = matcher.group(1);
        String slug = matcher.group(2);
        // {@code hangar.papermc.io/api/...}, {@code /versions} and {@code /new} are not projects.
        if (isReservedSegment(author) || isReservedSegment(slug)) {
            return null;
        }
        return author + "/" + slug;
    }

    private static boolean isReservedSegment(String segment) {
        // Compared in lower case, so "API" or "New" are rejected as well.
        String lower = segment.toLowerCase(Locale.ROOT);
        return lower.equals("api") || lower.equals("versions") || lower.equals("new");
    }

    private String fromSearch(InstalledPlugin plugin) throws IOException {
        String name = plugin.name();
        // Null names and names of one or two characters never trigger a search and count as not
        // found.
        if (name == null || name.length() < 3) {
            return null;
        }
        Object result;
        try {
            // Only the first ten search hits are considered; the name is URL-encoded into the
            // query.
            result = Json.parse(http.get(api + "/projects?limit=10&offset=0&q=" + encode(name)));
        } catch (Http.HttpException e) {
            // A 404 means not found, while any other HTTP error reaches the caller.
            if (e.isNotFound()) {
                return null;
            }
            throw e;
        }
        // When the response has no result list, the plugin is treated as unidentified.
        List<Object> projects = Json.asList(Json.child(result, "result"));
        if (projects == null) {
            return null;
        }
        // Normalized once so that every hit is compared against the same form of the installed
        // name.
        String wanted = PluginScanner.normalizeName(plugin.name());
        String match = null;
        for (Object project : projects) {
            // Hangar search is fuzzy — only an exact normalized-name match counts.
            String projectName = Json.string(project, "name");
            if (projectName == null || !PluginScanner.normalizeName(projectName).equals(wanted)) {
                continue;
            }
            Object namespace = Json.child(project, "namespace");
            String author = Json.string(namespace, "owner");
            String slug = Json.string(namespace, "slug");
            // Hits without a namespace owner or slug cannot form "Author/Slug" and are skipped.
            if (author == null || slug == null) {
                continue;
            }
            // With the author rule on, a plugin whose descriptor lists no authors can never be
            // identified by search.
            if (config.hangarRequireAuthorMatch && !authorMatches(author, plugin)) {
                continue;
            }
            if (match != null) {
                return null; // ambiguous — refuse to guess between two projects
            }
            match = author + "/" + slug;
        }
        // Example: no exact hits gives null, one hit by A named Foo gives "A/Foo", and two such
        // hits by A and B already returned null above.
        return match;
    }

    private boolean authorMatches(String hangarAuthor, InstalledPlugin plugin) {
        if (plugin.authors().isEmpty()) {
            return false; // unknown author cannot be verified — do not trust the name alone
        }
        String author = PluginScanner.normalizeName(hangarAuthor);
        for (String pluginAuthor : plugin.authors()) {
            if (PluginScanner.normalizeName(pluginAuthor).equals(author)) {
                return true;
            }
        }
        // The namespace owner may be named after the plugin itself rather than a descriptor author.
        return author.equals(PluginScanner.normalizeName(plugin.name()));
    }

    /** Latest allowed, newer version for the server platform, or {@code null}. */
    public UpdateCandidate check(InstalledPlugin plugin, String authorSlug) throws IOException {
        // The slash in "Author/Slug" is kept while each half is percent-encoded; only the first 25
        // versions are fetched.
        String url = api + "/projects/" + encodePath(authorSlug) + "/versions?limit=25&offset=0";
        Object result;
        try {
            result = Json.parse(http.get(url));
        } catch (Http.HttpException e) {
            if (e.isNotFound()) {
                return null;
            }
            throw e;
        }
        List<Object> versions = Json.asList(Json.child(result, "result"));
        if (versions == null || versions.isEmpty()) {
            return null;
        }

        // A null key means the platform is unknown, so the platform filter is skipped and any
        // allowed version is accepted.
        String platformKey = hangarPlatform();
        Object newest = null;
        for (Object version : versions) {
            if (!channelAllowed(version)) {
                continue;
            }
            // Take the first allowed version that has a download for this platform.
            if (platformKey != null && !supportsPlatform(version, platformKey)) {
                continue;
            }
            newest = version;
            break;
        }
        if (newest == null) {
            return null;
        }

        // Hangar's version "name" is the version string that is compared and shown.
        String newVersion = Json.string(newest, "name");
        if (newVersion == null) {
            return null;
        }
        // Equal or older versions give no candidate; the comparison itself is done by
        // Versions.isNewer.
        if (!Versions.isNewer(newVersion, plugin.version())) {
            return null;
        }
        return candidateFrom(plugin, authorSlug, newest, newVersion, platformKey);
    }

    private UpdateCandidate candidateFrom(InstalledPlugin plugin, String authorSlug, Object version,
                                          String newVersion, String platformKey) {
        // The page link is built for every outcome so the user always has somewhere to look, even
        // when nothing can be downloaded.
        String page = "https://hangar.papermc.io/" + encodePath(authorSlug) + "/versions/" + encodePath(newVersion);
        Object downloads = Json.child(version, "downloads");
        Object download;
        if (platformKey != null) {
            download = Json.child(downloads, platformKey);
        } else {
            // Unknown platform: take whatever the publisher registered first.
            download = firstDownload(downloads);
        }
        if (download == null) {
            // A candidate with no URL, hash or algorithm, whose last argument gives the reason.
            return new UpdateCandidate(plugin, NAME, newVersion, null, null, null, page,
                    "no download registered for this platform");
        }
        String externalUrl = Json.string(download, "externalUrl");
        if (externalUrl != null) {
            // Externally hosted jars carry no registered checksum — hand over
            // the page instead of a download.
            return new UpdateCandidate(plugin, NAME, newVersion, null, null, null, page,
                    "hosted externally: " + externalUrl);
        }
        String downloadUrl = Json.string(download, "downloadUrl");
        if (downloadUrl == null) {
            // Fallback example: "Author/Foo", version "1.2" and key PAPER give API +
            // "/projects/Author/Foo/versions/1.2/PAPER/download"; with no key, PAPER is used.
            downloadUrl = api + "/projects/" + encodePath(authorSlug)
                    + "/versions/" + encodePath(newVersion) + "/"
                    + (platformKey == null ? "PAPER" : platformKey) + "/download";
        }
        Object fileInfo = Json.child(download, "fileInfo");
        String sha256 = fileInfo != null ? Json.string(fileInfo, "sha256Hash") : null;
        // The algorithm is set only alongside a hash, so a candidate without a hash never names an
        // algorithm.
        String algorithm = sha256 != null ? "SHA-256" : null;
        return new UpdateCandidate(plugin, NAME, newVersion, downloadUrl, sha256, algorithm, page, null);
    }

    private Object firstDownload(Object downloads) {
        Map<String, Object> map = Json.asMap(downloads);
        if (map == null || map.isEmpty()) {
            return null;
        }
        // "First" is the first entry in the iteration order of the map returned by Json.asMap.
        return map.values().iterator().next();
    }

    private boolean supportsPlatform(Object version, String platformKey) {
        Object downloads = Json.child(version, "downloads");
        return Json.child(downloads, platformKey) != null;
    }

    public boolean channelAllowed(Object version) {
        Object channel = Json.child(version, "channel");
        String name = channel != null ? Json.string(channel, "name") : null;
        // A version without a channel name is always allowed.
        if (name == null) {
            return true;
        }
        // The channel name is lower-cased before lookup, so allowedChannels must hold lower-case
        // entries to match.
        return config.allowedChannels.contains(name.toLowerCase(Locale.ROOT));
    }

    private String hangarPlatform() {
        ServerType type = platform.serverType();
        // Paper, Purpur, Folia, Spigot and Bukkit share the PAPER downloads, BungeeCord uses the
        // WATERFALL ones, and any other server type gets null.
        switch (type) {
            case BUKKIT:
            case PAPER:
            case PURPUR:
            case FOLIA:
            case SPIGOT:
                return "PAPER";
            case WATERFALL:
                return "WATERFALL";
            case BUNGEECORD:
                return "WATERFALL";
            case VELOCITY:
                return "VELOCITY";
            default:
                return null;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Encodes each {@code /}-separated path segment, keeping the slashes. */
    private static String encodePath(String value) {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps empty segments, so "A/" encodes back to "A/" rather than losing the
        // slash.
        String[] segments = value.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                out.append('/');
            }
            // URLEncoder turns spaces into '+', which is a form encoding; paths need "%20", e.g.
            // "My Plugin" becomes "My%20Plugin".
            out.append(encode(segments[i]).replace("+", "%20"));
        }
        return out.toString();
    }
}
