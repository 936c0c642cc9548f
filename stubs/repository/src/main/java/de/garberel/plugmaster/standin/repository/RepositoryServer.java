/*
 * Stand-in for the Modrinth and Hangar web APIs (unreachable here): an HTTP server on 127.0.0.1
 * that answers the Modrinth calls under /modrinth and the Hangar calls under /hangar from a catalog
 * folder (catalog.json plus jars), re-read on every request, and serves the jars as downloads.
 */
package de.garberel.plugmaster.standin.repository;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A repository server on a catalog folder. */
public final class RepositoryServer {

    /** Answers a request with a status and a message. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final Gson GSON = new Gson();

    private final Path catalogFolder;
    private final HttpServer server;

    private RepositoryServer(Path catalogFolder, HttpServer server) {
        this.catalogFolder = catalogFolder;
        this.server = server;
    }

    /** Starts serving {@code catalogFolder} on 127.0.0.1; port 0 takes a free port. */
    public static RepositoryServer start(Path catalogFolder, int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RepositoryServer repository = new RepositoryServer(catalogFolder, http);
        http.createContext("/", repository::handle);
        http.start();
        return repository;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    public String modrinthApi() {
        return base() + "/modrinth";
    }

    public String hangarApi() {
        return base() + "/hangar";
    }

    public void stop() {
        server.stop(0);
    }

    /** {@code <catalog-folder> [port]}; the port defaults to 8765. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar repository-standin-1.0.0-server.jar <catalog-folder> [port]");
            System.exit(2);
        }
        RepositoryServer repository = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Repository server on " + repository.base() + " serving " + args[0]);
        System.out.println("  -Dplugmaster.modrinth-api=" + repository.modrinthApi()
                + " -Dplugmaster.hangar-api=" + repository.hangarApi());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(decode(segment.replace("+", "%2B")));
                }
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.isEmpty()) {
                throw new Failure(404, "not found");
            }
            Catalog catalog = Catalog.read(catalogFolder);
            List<String> rest = path.subList(1, path.size());
            Object answer = switch (path.get(0)) {
                case "modrinth" -> modrinth(catalog, method, rest, query, body);
                case "hangar" -> hangar(catalog, method, rest, query);
                default -> throw new Failure(404, "not found");
            };
            if (answer instanceof Path file) {
                send(exchange, 200, "application/java-archive", Files.readAllBytes(file));
            } else {
                send(exchange, 200, "application/json", GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Failure failure) {
            error(exchange, failure.status, failure.getMessage());
        } catch (IOException | RuntimeException e) {
            error(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- Modrinth

    private Object modrinth(Catalog catalog, String method, List<String> path, Map<String, String> query,
                            String body) throws Failure {
        String route = String.join("/", path);
        if (route.equals("version_files") || route.equals("version_files/update")) {
            expect(method, "POST");
            JsonObject request = jsonBody(body);
            String algorithm = request.has("algorithm") ? request.get("algorithm").getAsString() : "sha1";
            // Only sha1 is accepted here; Modrinth's version_files routes also accept sha512,
            // which this server answers with status 400.
            if (!algorithm.equals("sha1")) {
                throw new Failure(400, "unsupported algorithm " + algorithm);
            }
            boolean update = route.endsWith("update");
            List<String> loaders = update ? strings(request.get("loaders")) : null;
            List<String> gameVersions = update ? strings(request.get("game_versions")) : null;
            JsonObject out = new JsonObject();
            for (String hash : strings(request.get("hashes"))) {
                Catalog.Version held = catalog.byModrinthSha1(hash);
                if (held == null) {
                    continue;
                }
                Catalog.Version answer = update ? newestFitting(held.project, loaders, gameVersions) : held;
                if (answer != null) {
                    out.add(hash, modrinthVersion(answer));
                }
            }
            return out;
        }
        if (path.size() == 3 && path.get(0).equals("project") && path.get(2).equals("version")) {
            expect(method, "GET");
            Catalog.Project project = catalog.modrinthProject(path.get(1));
            if (project == null) {
                throw new Failure(404, "no project " + path.get(1));
            }
            List<String> loaders = strings(parse(query.get("loaders")));
            List<String> gameVersions = strings(parse(query.get("game_versions")));
            JsonArray out = new JsonArray();
            for (Catalog.Version version : project.newestFirst()) {
                if (version.fits(loaders, gameVersions)) {
                    out.add(modrinthVersion(version));
                }
            }
            return out;
        }
        if (route.equals("search")) {
            expect(method, "GET");
            return modrinthSearch(catalog, query);
        }
        if (path.size() == 4 && path.get(0).equals("files")) {
            expect(method, "GET");
            Catalog.Project project = catalog.modrinthProject(path.get(1));
            for (Catalog.Version version : project == null ? List.<Catalog.Version>of() : project.versions) {
                if (version.file != null && version.number.equals(path.get(2)) && version.fileName().equals(path.get(3))) {
                    return version.file;
                }
            }
        }
        throw new Failure(404, "not found");
    }

    private static Catalog.Version newestFitting(Catalog.Project project, List<String> loaders, List<String> gameVersions) {
        for (Catalog.Version version : project.newestFirst()) {
            if (version.fits(loaders, gameVersions)) {
                return version;
            }
        }
        return null;
    }

    private JsonObject modrinthVersion(Catalog.Version version) {
        JsonObject file = new JsonObject();
        JsonObject hashes = new JsonObject();
        if (version.file != null) {
            // Only the sha1 hash is listed, whereas Modrinth's version files carry both sha1 and
            // sha512; external versions get no hash and no size at all.
            hashes.addProperty("sha1", version.sha1);
            file.addProperty("url", modrinthApi() + "/files/" + encode(version.project.id) + "/"
                    + encode(version.number) + "/" + encode(version.fileName()));
            file.addProperty("size", version.size);
        } else {
            file.addProperty("url", version.url);
        }
        file.add("hashes", hashes);
        file.addProperty("filename", version.fileName());
        file.addProperty("primary", true);
        JsonObject out = new JsonObject();
        out.addProperty("id", version.project.id + "-" + version.number);
        out.addProperty("project_id", version.project.id);
        out.addProperty("name", version.number);
        out.addProperty("version_number", version.number);
        out.addProperty("version_type", version.channel);
        out.add("loaders", GSON.toJsonTree(version.loaders));
        out.add("game_versions", GSON.toJsonTree(version.gameVersions));
        out.addProperty("date_published", version.published);
        JsonArray files = new JsonArray();
        files.add(file);
        out.add("files", files);
        return out;
    }

    private JsonObject modrinthSearch(Catalog catalog, Map<String, String> query) throws Failure {
        String text = query.getOrDefault("query", "");
        JsonElement facets = parse(query.get("facets"));
        List<Catalog.Project> found = new ArrayList<>();
        for (Catalog.Project project : catalog.projects) {
            // A project matches only when every query word occurs as a substring of its title,
            // slug or description, which is stricter than Modrinth's fuzzy search.
            if (project.onModrinth && project.matches(text) && facetsHold(project, facets)) {
                found.add(project);
            }
        }
        // Hits are always ordered by downloads, highest first; the index parameter that Modrinth
        // uses to choose the order (relevance by default) is ignored.
        found.sort(Comparator.comparingLong((Catalog.Project p) -> p.downloads).reversed());
        int offset = number(query, "offset", 0);
        // No upper bound is placed on limit here, while Modrinth caps a search page at 100 hits.
        int limit = number(query, "limit", 10);
        JsonArray hits = new JsonArray();
        for (Catalog.Project project : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            JsonObject hit = new JsonObject();
            hit.addProperty("project_id", project.id);
            // Every hit is reported as a plugin, whatever kind of project the catalog holds.
            hit.addProperty("project_type", "plugin");
            hit.addProperty("slug", project.slug);
            hit.addProperty("title", project.title);
            hit.addProperty("description", project.description);
            hit.addProperty("downloads", project.downloads);
            hit.add("categories", GSON.toJsonTree(project.loaders()));
            hit.add("versions", GSON.toJsonTree(project.gameVersions()));
            hits.add(hit);
        }
        JsonObject out = new JsonObject();
        out.add("hits", hits);
        out.addProperty("offset", offset);
        out.addProperty("limit", limit);
        out.addProperty("total_hits", found.size());
        return out;
    }

    /** Facets: the outer groups must all hold, within a group one entry is enough. */
    private static boolean facetsHold(Catalog.Project project, JsonElement facets) throws Failure {
        if (facets == null) {
            return true;
        }
        try {
            for (JsonElement group : facets.getAsJsonArray()) {
                boolean any = false;
                for (JsonElement facet : group.getAsJsonArray()) {
                    String[] pair = facet.getAsString().split(":", 2);
                    String value = pair.length < 2 ? "" : pair[1];
                    any |= switch (pair[0]) {
                        case "project_type" -> value.equals("plugin");
                        case "categories" -> project.loaders().contains(value);
                        case "versions" -> project.gameVersions().contains(value);
                        // Only these three facet keys are known; the other facets Modrinth
                        // accepts, such as server_side or license, get status 400 here.
                        default -> throw new Failure(400, "unknown facet " + pair[0]);
                    };
                }
                if (!any) {
                    return false;
                }
            }
            return true;
        } catch (IllegalStateException e) {
            throw new Failure(400, "facets must be an array of arrays");
        }
    }

    // ---------------------------------------------------------------- Hangar

    private Object hangar(Catalog catalog, String method, List<String> path, Map<String, String> query) throws Failure {
        expect(method, "GET");
        if (path.size() == 1 && path.get(0).equals("projects")) {
            List<JsonElement> found = new ArrayList<>();
            for (Catalog.Project project : catalog.projects) {
                // Only the q text filters the Hangar project list, and the answer carries just
                // name, namespace, description and download count, far fewer fields than Hangar
                // returns.
                if (project.hangarOwner != null && project.matches(query.getOrDefault("q", ""))) {
                    JsonObject namespace = new JsonObject();
                    namespace.addProperty("owner", project.hangarOwner);
                    namespace.addProperty("slug", project.hangarSlug);
                    JsonObject stats = new JsonObject();
                    stats.addProperty("downloads", project.downloads);
                    JsonObject out = new JsonObject();
                    out.addProperty("name", project.title);
                    out.add("namespace", namespace);
                    out.addProperty("description", project.description);
                    out.add("stats", stats);
                    found.add(out);
                }
            }
            return page(found, query);
        }
        if (path.size() < 4 || !path.get(0).equals("projects") || !path.get(3).equals("versions")) {
            throw new Failure(404, "not found");
        }
        Catalog.Project project = catalog.hangarProject(path.get(1), path.get(2));
        if (project == null) {
            throw new Failure(404, "no project " + path.get(1) + "/" + path.get(2));
        }
        if (path.size() == 4) {
            List<JsonElement> versions = new ArrayList<>();
            for (Catalog.Version version : project.newestFirst()) {
                if (!version.platforms().isEmpty()) {
                    versions.add(hangarVersion(version));
                }
            }
            return page(versions, query);
        }
        if (path.size() == 7 && path.get(6).equals("download")) {
            for (Catalog.Version version : project.versions) {
                if (version.file != null && version.number.equals(path.get(4)) && version.platforms().contains(path.get(5))) {
                    return version.file;
                }
            }
        }
        throw new Failure(404, "not found");
    }

    private JsonObject hangarVersion(Catalog.Version version) {
        Catalog.Project project = version.project;
        JsonObject downloads = new JsonObject();
        JsonObject dependencies = new JsonObject();
        for (String platform : version.platforms()) {
            JsonObject download = new JsonObject();
            if (version.file != null) {
                JsonObject info = new JsonObject();
                info.addProperty("name", version.fileName());
                info.addProperty("sizeBytes", version.size);
                info.addProperty("sha256Hash", version.sha256);
                download.add("fileInfo", info);
                download.addProperty("downloadUrl", hangarApi() + "/projects/" + encode(project.hangarOwner) + "/"
                        + encode(project.hangarSlug) + "/versions/" + encode(version.number) + "/" + platform + "/download");
            } else {
                download.addProperty("externalUrl", version.url);
            }
            downloads.add(platform, download);
            dependencies.add(platform, GSON.toJsonTree(version.gameVersions));
        }
        JsonObject channel = new JsonObject();
        // The channel name is just the catalog channel with its first letter capitalised (release
        // becomes Release); channel colours and flags that Hangar also returns are left out, and
        // an empty channel string would throw here.
        channel.addProperty("name", version.channel.substring(0, 1).toUpperCase(Locale.ROOT) + version.channel.substring(1));
        JsonObject out = new JsonObject();
        out.addProperty("name", version.number);
        out.addProperty("createdAt", version.published);
        out.add("channel", channel);
        out.add("downloads", downloads);
        out.add("platformDependencies", dependencies);
        return out;
    }

    private static JsonObject page(List<JsonElement> all, Map<String, String> query) throws Failure {
        int offset = number(query, "offset", 0);
        int limit = number(query, "limit", 25);
        JsonArray result = new JsonArray();
        all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())).forEach(result::add);
        JsonObject pagination = new JsonObject();
        pagination.addProperty("limit", limit);
        pagination.addProperty("offset", offset);
        pagination.addProperty("count", all.size());
        JsonObject out = new JsonObject();
        out.add("pagination", pagination);
        out.add("result", result);
        return out;
    }

    // ---------------------------------------------------------------- plumbing

    private static void expect(String method, String wanted) throws Failure {
        if (!method.equals(wanted)) {
            throw new Failure(405, method + " not allowed here");
        }
    }

    private static JsonObject jsonBody(String body) throws Failure {
        JsonElement parsed = parse(body);
        if (parsed == null || !parsed.isJsonObject()) {
            throw new Failure(400, "a JSON object is expected");
        }
        return parsed.getAsJsonObject();
    }

    private static JsonElement parse(String text) throws Failure {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            throw new Failure(400, "bad JSON: " + e.getMessage());
        }
    }

    /** A JSON array of strings as a list, or null when absent. */
    private static List<String> strings(JsonElement array) throws Failure {
        if (array == null || array.isJsonNull()) {
            return null;
        }
        if (!array.isJsonArray()) {
            throw new Failure(400, "a JSON array is expected: " + array);
        }
        List<String> out = new ArrayList<>();
        array.getAsJsonArray().forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static int number(Map<String, String> query, String key, int fallback) throws Failure {
        try {
            return query.containsKey(key) ? Math.max(0, Integer.parseInt(query.get(key))) : fallback;
        } catch (NumberFormatException e) {
            throw new Failure(400, key + " is no number");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        return out;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("error", status == 404 ? "not_found" : "error");
        out.addProperty("description", message);
        send(exchange, status, "application/json", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
