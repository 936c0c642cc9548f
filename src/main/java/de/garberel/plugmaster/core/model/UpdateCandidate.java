/*
 * Immutable record of one found update: the installed plugin it concerns, where the newer version
 * was found, how to fetch and verify the new jar, and an optional reason that blocks the download.
 * Callers check downloadable() before acting, and can still show pageUrl and blockedReason for
 * candidates that fail it.
 */
package de.garberel.plugmaster.core.model;

/**
 * A plugin for which a newer version is available somewhere. It only has an
 * actionable download target if a download URL is known and nothing blocks it;
 * otherwise it is still reported, with the reason, so an operator can decide
 * whether to update.
 */
public final class UpdateCandidate {

    /**
     * The installed plugin whose newer version this candidate describes. Its sha1 belongs to the
     * local jar, not to the new one.
     */
    private final InstalledPlugin plugin;
    private final String source;
    private final String newVersion;
    private final String downloadUrl;
    /**
     * Stored as given. expectedHash is only meaningful together with hashAlgorithm, and nothing
     * here compares them against a downloaded file.
     */
    private final String expectedHash;
    private final String hashAlgorithm;
    private final String pageUrl;
    private final String blockedReason;

    public UpdateCandidate(InstalledPlugin plugin, String source, String newVersion, String downloadUrl,
                           String expectedHash, String hashAlgorithm, String pageUrl, String blockedReason) {
        this.plugin = plugin;
        this.source = source;
        this.newVersion = newVersion;
        this.downloadUrl = downloadUrl;
        this.expectedHash = expectedHash;
        this.hashAlgorithm = hashAlgorithm;
        this.pageUrl = pageUrl;
        this.blockedReason = blockedReason;
    }

    public InstalledPlugin plugin() {
        return plugin;
    }

    /** Which source knows this new version. */
    public String source() {
        return source;
    }

    public String newVersion() {
        return newVersion;
    }

    /** Download URL - may be null. */
    public String downloadUrl() {
        return downloadUrl;
    }

    /** Hash of the expected new jar. */
    public String expectedHash() {
        return expectedHash;
    }

    /** Algorithm of {@link #expectedHash()}. */
    public String hashAlgorithm() {
        return hashAlgorithm;
    }

    /** Project page on the respective site. */
    public String pageUrl() {
        return pageUrl;
    }

    /**
     * Why the candidate may not be downloaded, or null if nothing blocks it.
     */
    public String blockedReason() {
        return blockedReason;
    }

    /** True if there is an actionable download target. */
    public boolean downloadable() {
        // Both conditions are needed: a URL with blockedReason 'x' gives false, and so does a null
        // URL with no reason. Such a candidate stays informational only.
        return downloadUrl != null && blockedReason == null;
    }
}
