/*
 * Thin wrapper over the JDK's HTTP client for the update sources and the installer. Every request
 * carries the user agent and the timeout it was built with; any status that is not a success
 * becomes an HttpException, so a caller tells "not found" apart from other failures.
 */
package de.garberel.plugmaster.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** GET, POST with a JSON body, and size-capped downloads. */
public final class Http {

    /** A response whose status is not a success. */
    public static final class HttpException extends IOException {

        private final int status;

        public HttpException(int status, String url) {
            super("HTTP " + status + " from " + url);
            this.status = status;
        }

        public int status() {
            return status;
        }

        public boolean isNotFound() {
            return status == 404;
        }
    }

    private final String userAgent;
    private final Duration timeout;
    private final HttpClient client;

    public Http(String userAgent, int timeoutSeconds) {
        this.userAgent = userAgent;
        this.timeout = Duration.ofSeconds(timeoutSeconds);
        this.client = HttpClient.newBuilder()
                .connectTimeout(timeout)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /** The body of a GET as text. */
    public String get(String url) throws IOException {
        return send(request(url).GET().build(), url);
    }

    /** POSTs a JSON body and returns the answer as text. */
    public String postJson(String url, String body) throws IOException {
        return send(request(url)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build(), url);
    }

    /**
     * Streams a file to {@code target}, refusing a body longer than {@code maxBytes}; a refused or
     * failed download leaves no file behind.
     */
    public void download(String url, Path target, long maxBytes) throws IOException {
        HttpResponse<InputStream> response = call(request(url).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            check(response, url);
            long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
            if (declared > maxBytes) {
                throw new IOException("download is larger than the limit of " + maxBytes + " bytes");
            }
            long total = 0;
            byte[] buffer = new byte[8192];
            try (OutputStream out = Files.newOutputStream(target)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    total += n;
                    if (total > maxBytes) {
                        throw new IOException("download is larger than the limit of " + maxBytes + " bytes");
                    }
                    out.write(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            Files.deleteIfExists(target);
            throw e;
        }
    }

    private HttpRequest.Builder request(String url) throws IOException {
        try {
            return HttpRequest.newBuilder(URI.create(url))
                    .timeout(timeout)
                    .header("User-Agent", userAgent);
        } catch (IllegalArgumentException e) {
            throw new IOException("bad URL: " + url, e);
        }
    }

    private String send(HttpRequest request, String url) throws IOException {
        HttpResponse<String> response = call(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        check(response, url);
        return response.body();
    }

    private <T> HttpResponse<T> call(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws IOException {
        try {
            return client.send(request, handler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private static void check(HttpResponse<?> response, String url) throws HttpException {
        if (response.statusCode() / 100 != 2) {
            throw new HttpException(response.statusCode(), url);
        }
    }
}
