/*
 * Runs update checks for the server's installed plugins against Modrinth and Hangar and turns the
 * results into chat lines, admin notices and installs, all on one daemon thread. A check scans
 * plugins, drops ignored ones, lets Modrinth identify them by SHA-1 and passes only the ones it
 * could not match to Hangar, then filters out updates the installer already holds. The results are
 * kept in volatile fields (lastFound, lastUnresolved, lastNotice, lastRunIncomplete), which later
 * update and list commands reuse instead of checking again. A shared busy flag lets only one check
 * or command run at a time.
 */
package de.garberel.plugmaster.core;

import de.garberel.plugmaster.core.model.InstalledPlugin;
import de.garberel.plugmaster.core.model.UpdateCandidate;
import de.garberel.plugmaster.core.platform.PlatformAdapter;
import de.garberel.plugmaster.core.source.HangarSource;
import de.garberel.plugmaster.core.source.ModrinthSource;
import de.garberel.plugmaster.core.util.Http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The part of PlugMaster that is platform-independent.
 *
 * Owns the scheduler, the state of the last run and everything that turns
 * checks into user-visible behaviour. This class only ever hands out plain
 * answers.
 *
 * One tiny thread handles everything. A check never runs on top of another;
 * a command started while one is running is turned away.
 */
public final class UpdaterService {

    /** Delay before the first check after startup. */
    private static final int STARTUP_DELAY_SECONDS = 30;

    /** How many updates the join notice lists individually. */
    private static final int NOTICE_LIMIT = 5;

    private final PlatformAdapter platform;
    private final String pluginVersion;
    private final ScheduledExecutorService executor;
    /**
     * Shared by backgroundCheck and submit; while set, a scheduled check returns silently and a
     * command is refused with a message instead of being queued.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final PluginScanner scanner;

    /**
     * Replaced by reloadAsync on the executor thread; volatile so that joinNotice and config() on
     * other threads see the new object.
     */
    private volatile UpdaterConfig config;
    private volatile Http http;
    private volatile ModrinthSource modrinth;
    private volatile HangarSource hangar;
    private volatile Installer installer;

    /**
     * Updates found by the last check minus those already staged; install shrinks it to whatever
     * is still left, and updateAsync only runs a new check when it is empty.
     */
    private volatile List<UpdateCandidate> lastFound = Collections.emptyList();
    private volatile List<InstalledPlugin> lastUnresolved = Collections.emptyList();
    private volatile List<String> lastNotice = Collections.emptyList();
    /**
     * True when the Modrinth identification failed, so that report and printUnresolved describe
     * unmatched plugins as unchecked rather than unknown.
     */
    private volatile boolean lastRunIncomplete;
    /**
     * Handle of the repeating check, kept so that schedulePeriodic can cancel it when the interval
     * changes on reload.
     */
    private volatile ScheduledFuture<?> periodicTask;

    /**
     * Throws IOException when the config in the data folder cannot be loaded; the scanner and
     * executor are set up before that load.
     */
    public UpdaterService(PlatformAdapter platform, String pluginVersion) throws IOException {
        this.platform = platform;
        this.pluginVersion = pluginVersion;
        this.scanner = new PluginScanner(platform);
        // A single thread runs tasks one after another, and as a daemon it does not keep the JVM
        // alive at shutdown.
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "PlugMaster");
            thread.setDaemon(true);
            return thread;
        });
        this.config = UpdaterConfig.load(platform.dataFolder());
        buildComponents();
    }

    /**
     * Every source and the installer share one Http whose timeout and user agent come from the
     * current config, so this has to run again after each config load.
     */
    private void buildComponents() {
        String userAgent = "PlugMaster/" + pluginVersion
            + " (" + platform.serverType().displayName() + "; +https://modrinth.com)";
        this.http = new Http(userAgent, config.timeoutSeconds);
        this.modrinth = new ModrinthSource(http, config, platform);
        this.hangar = new HangarSource(http, config, platform);
        this.installer = new Installer(platform, http, config);
    }

    public Installer installer() {
        return installer;
    }

    public UpdaterConfig config() {
        return config;
    }

    /** Lines to show an admin who just joined, empty if there is nothing to report. */
    public List<String> joinNotice() {
        // Reads the config on each call, so switching notifications off takes effect after a
        // reload without a new check.
        return config.notifyAdminsOnJoin ? lastNotice : Collections.emptyList();
    }

    // ────────────────────────────────────────────────────────────────────
    // life cycle
    // ────────────────────────────────────────────────────────────────────

    public void start() {
        // Leftover temporary files are removed before any check or install is scheduled.
        installer.cleanTemp();
        if (config.checkOnStartup) {
            // The startup check runs once, 30 seconds later; the periodic one first fires only
            // after a full interval.
            executor.schedule(guarded(this::backgroundCheck), STARTUP_DELAY_SECONDS, TimeUnit.SECONDS);
        }
        schedulePeriodic();
    }

    private void schedulePeriodic() {
        // cancel(false) lets a check that is already running finish; only later runs are dropped.
        if (periodicTask != null) {
            periodicTask.cancel(false);
            periodicTask = null;
        }
        // An interval of zero or less turns periodic checks off after the old task has been
        // cancelled.
        if (config.checkIntervalHours <= 0) {
            return;
        }
        long hours = config.checkIntervalHours;
        // For example, with an interval of 6 the checks run 6, 12, 18 hours after scheduling;
        // guarded matters here because an exception escaping a fixed-rate task stops all its later
        // runs.
        periodicTask = executor.scheduleAtFixedRate(
            guarded(this::backgroundCheck), hours, hours, TimeUnit.HOURS);
    }

    public void shutdown() {
        // Interrupts a running check and drops queued ones, including the startup check and the
        // periodic task.
        executor.shutdownNow();
    }

    /** Keeps a single broken run from cancelling all future runs. */
    private Runnable guarded(Runnable task) {
        // Catching Throwable also keeps Errors from killing the schedule; the failure is only
        // logged through the platform.
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                platform.error("update check aborted", t);
            }
        };
    }

    private void backgroundCheck() {
        // Unlike submit, a busy state skips this run quietly with no output.
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        try {
            // Progress goes to the platform log, and autoDownload decides whether the found
            // updates are installed right away.
            performCheck(platform::info, config.autoDownload);
            List<String> notice = this.lastNotice;
            // Reads lastNotice after performCheck, and after install when auto-download ran, so
            // admins only hear about updates that are still pending.
            if (config.notifyAdminsOnJoin && !notice.isEmpty()) {
                platform.notifyAdmins(notice);
            }
        } finally {
            busy.set(false);
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // commands
    // ────────────────────────────────────────────────────────────────────

    public void checkAsync(Consumer<String> out) {
        // Command checks never auto-install, whatever the config says.
        submit(out, () -> performCheck(out, false));
    }

    /** Checks first if necessary and then installs. The plugin can be limited by name. */
    public void updateAsync(String pluginFilter, Consumer<String> out) {
        submit(out, () -> {
            // A non-empty lastFound is reused as it is, so updates published since the last check
            // show up only after a new check.
            if (lastFound.isEmpty()) {
                performCheck(out, false);
            }
            install(pluginFilter, out);
        });
    }

    public void listAsync(Consumer<String> out) {
        submit(out, () -> {
            // Runs a check only when both lists are empty, that is before the first check or after
            // one found every plugin up to date and matched.
            if (lastFound.isEmpty() && lastUnresolved.isEmpty()) {
                performCheck(out, false);
            }
            printUnresolved(out);
        });
    }

    public void reloadAsync(Consumer<String> out) {
        submit(out, () -> {
            try {
                // The new config is only assigned once it has loaded; on IOException the old
                // config and components stay as they are.
                config = UpdaterConfig.load(platform.dataFolder());
                buildComponents();
                schedulePeriodic();
                out.accept("§aConfig reloaded.");
            } catch (IOException e) {
                out.accept("§cConfig could not be loaded: " + message(e));
            }
        });
    }

    public void rollbackAsync(String pluginName, Consumer<String> out) {
        submit(out, () -> {
            // A null result means success; any other string is the reason the rollback failed.
            String problem = installer.rollback(pluginName);
            if (problem != null) {
                out.accept("§cRollback failed: " + problem);
                return;
            }
            // backupVersion is asked after the rollback, so the reply names the version that was
            // put back.
            out.accept("§a" + pluginName + " " + installer.backupVersion(pluginName)
                + " is parked and comes back on the next restart.");
        });
    }

    public void searchAsync(String query, Consumer<String> out) {
        submit(out, () -> search(query, out));
    }

    public void downloadAsync(String slugOrId, Consumer<String> out) {
        submit(out, () -> download(slugOrId, out));
    }

    /** Names of the updates that are currently waiting. */
    public List<String> pendingPluginNames() {
        // Builds a fresh list on each call from the lastFound snapshot, so callers can change it
        // without touching the stored state.
        List<String> names = new ArrayList<>();
        for (UpdateCandidate candidate : lastFound) {
            names.add(candidate.plugin().name());
        }
        return names;
    }

    private void submit(Consumer<String> out, Runnable task) {
        // Claims the busy flag on the caller's thread, so a second command is refused at once
        // rather than waiting in the executor queue.
        if (!busy.compareAndSet(false, true)) {
            out.accept("§eA check is already running, please wait a moment.");
            return;
        }
        // The flag is released in finally, so a failing task cannot leave every later command
        // locked out.
        executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                platform.error("unexpected error", t);
                out.accept("§cUnexpected error: " + t);
            } finally {
                busy.set(false);
            }
        });
    }

    // ────────────────────────────────────────────────────────────────────
    // the check
    // ────────────────────────────────────────────────────────────────────

    private void performCheck(Consumer<String> out, boolean autoInstall) {
        // Takes the config once, so a reload during the check cannot mix the settings of two
        // configs within this run.
        UpdaterConfig cfg = this.config;

        // Ignored plugins are dropped before anything else, so they count neither as checked nor
        // as unresolved.
        List<InstalledPlugin> plugins = new ArrayList<>();
        for (InstalledPlugin plugin : scanner.scan()) {
            if (!cfg.isIgnored(plugin.name(), plugin.fileName())) {
                plugins.add(plugin);
            }
        }

        out.accept("§7Checking " + plugins.size() + " plugins on "
            + platform.serverType().displayName()
            + (platform.gameVersion() == null ? "" : " " + platform.gameVersion()) + " ...");

        List<UpdateCandidate> found = new ArrayList<>();
        List<InstalledPlugin> unresolved = new ArrayList<>();

        // Fills found and unresolved; every plugin without a Modrinth match ends up in unresolved.
        boolean modrinthOk = checkModrinth(cfg, plugins, found, unresolved, out);
        // Set before report runs, because report picks its wording for unresolved plugins from
        // this flag.
        this.lastRunIncomplete = !modrinthOk;

        // Hangar gets only the Modrinth leftovers; after a failed identification that would be
        // every plugin, which is why it is skipped.
        if (modrinthOk) {
            checkHangar(cfg, found, unresolved, out);
        } else if (cfg.hangarEnabled) {
            // Without a Modrinth identification every single plugin would have
            // to be looked up on Hangar - one request per plugin. The plugins
            // will be picked up again on the next pass.
            out.accept("§7Hangar lookup skipped - without Modrinth matches that would be one"
                + " request per plugin. It will be retried on the next pass.");
        }

        // Downloads that are already waiting should not be offered again.
        List<UpdateCandidate> pending = new ArrayList<>();
        // Counts updates already downloaded and waiting, so the report can mention them without
        // offering them again.
        int staged = 0;
        for (UpdateCandidate candidate : found) {
            if (installer.isStaged(candidate)) {
                staged++;
                continue;
            }
            pending.add(candidate);
        }

        // The three fields are assigned one after another, so a reader on another thread may
        // briefly see the new lastFound with the old notice.
        this.lastFound = pending;
        this.lastUnresolved = unresolved;
        this.lastNotice = buildNotice(pending);

        report(pending, unresolved, staged, out);

        // install(null) works on the lastFound just stored and covers every pending candidate.
        if (autoInstall && !pending.isEmpty()) {
            install(null, out);
        }
    }

    /**
     * @return whether the Modrinth identification went through - a failed
     *         lookup must not make the whole server count as up to date
     */
    private boolean checkModrinth(UpdaterConfig cfg, List<InstalledPlugin> plugins,
                                  List<UpdateCandidate> found, List<InstalledPlugin> unresolved,
                                  Consumer<String> out) {
        // Stay empty when Modrinth is off or unreachable; the loop below then puts every plugin
        // into unresolved.
        Map<String, ModrinthSource.Match> matches = new HashMap<>();
        Map<String, Object> bulk = new HashMap<>();
        boolean bulkAvailable = false;
        boolean identified = true;

        // With Modrinth switched off, identified stays true, so the run counts as complete and
        // Hangar still looks at every plugin.
        if (cfg.modrinthEnabled && !plugins.isEmpty()) {
            try {
                matches = modrinth.identify(plugins);
            } catch (IOException | RuntimeException e) {
                out.accept("§cModrinth unreachable: " + message(e));
                identified = false;
            }
            // The bulk request is only worth making if at least one file was identified; a failure
            // here is not fatal because resolveModrinth falls back to per-file checks.
            if (!matches.isEmpty() && cfg.modrinthBulkCheck) {
                try {
                    bulk = modrinth.latestBulk(plugins);
                    bulkAvailable = true;
                } catch (IOException | RuntimeException e) {
                    out.accept("§7Modrinth bulk request failed, checking one by one: " + message(e));
                }
            }
        }

        for (InstalledPlugin plugin : plugins) {
            // Map keys are lowercase SHA-1 hex, so the installed file's hash is lowercased with
            // ROOT to match whatever case the scanner delivers.
            String hash = plugin.sha1().toLowerCase(Locale.ROOT);
            ModrinthSource.Match match = matches.get(hash);
            if (match == null) {
                unresolved.add(plugin);
                continue;
            }
            try {
                // An error for one plugin is reported and the loop goes on; that plugin is neither
                // found nor unresolved.
                UpdateCandidate candidate = resolveModrinth(plugin, match, bulk.get(hash), bulkAvailable);
                if (candidate != null) {
                    found.add(candidate);
                }
            } catch (IOException | RuntimeException e) {
                out.accept("§cModrinth error for " + plugin.name() + ": " + message(e));
            }
        }
        return identified;
    }

    /**
     * Uses the version from the bulk request when it is on an allowed channel;
     * otherwise falls back to the per-file check, unless the bulk request
     * answered without an entry for this file.
     */
    private UpdateCandidate resolveModrinth(InstalledPlugin plugin, ModrinthSource.Match match,
                                            Object bulkVersion, boolean bulkAvailable) throws IOException {
        // A bulk answer on an allowed channel saves a request; one on a disallowed channel falls
        // through to the per-file check, which may still find an allowed version.
        if (bulkVersion != null && modrinth.channelAllowed(bulkVersion)) {
            return modrinth.candidateFrom(plugin, match, bulkVersion);
        }
        // When the bulk request succeeded, a missing entry means no newer version; when it failed
        // or never ran, bulkVersion is always null and the per-file check decides.
        if (bulkVersion == null && bulkAvailable) {
            // The bulk request returned nothing for this file, that means: no update.
            return null;
        }
        return modrinth.check(plugin, match);
    }

    private void checkHangar(UpdaterConfig cfg, List<UpdateCandidate> found,
                             List<InstalledPlugin> unresolved, Consumer<String> out) {
        if (!cfg.hangarEnabled) {
            return;
        }
        // Iterates over a copy because matched plugins are removed from unresolved during the
        // loop, which would otherwise throw ConcurrentModificationException.
        for (InstalledPlugin plugin : new ArrayList<>(unresolved)) {
            try {
                // A null slug leaves the plugin in unresolved; an exception here keeps it there
                // too.
                String ownerSlug = hangar.identify(plugin);
                if (ownerSlug == null) {
                    continue;
                }
                // Removed before the version check, so a plugin that Hangar identified but whose
                // check throws is neither unresolved nor found.
                unresolved.remove(plugin);
                UpdateCandidate candidate = hangar.check(plugin, ownerSlug);
                if (candidate != null) {
                    found.add(candidate);
                }
            } catch (IOException | RuntimeException e) {
                out.accept("§cHangar error for " + plugin.name() + ": " + message(e));
            }
        }
    }

    /**
     * Receives the already filtered pending list as found; staged updates appear only as a count.
     */
    private void report(List<UpdateCandidate> found, List<InstalledPlugin> unresolved, int staged, Consumer<String> out) {
        if (found.isEmpty()) {
            out.accept("§aEverything is up to date.");
        } else {
            out.accept("§e" + found.size() + " update(s) available:");
            for (UpdateCandidate candidate : found) {
                out.accept("  §f" + candidate.plugin().name()
                    + " §7" + candidate.plugin().version() + " §8-> §a"
                    + candidate.newVersion() + " §8(" + candidate.source() + ")");
                if (!candidate.downloadable()) {
                    out.accept("    §7no automatic download: " + candidate.blockedReason());
                    if (candidate.pageUrl() != null) {
                        out.accept("    §7" + candidate.pageUrl());
                    }
                }
            }
        }
        if (staged > 0) {
            out.accept("§7" + staged + " update(s) are already waiting - " + restartHint());
        }
        if (!unresolved.isEmpty()) {
            // lastRunIncomplete picks between "source unreachable" and "no match", since after a
            // failed identification nothing was actually looked up.
            out.accept(lastRunIncomplete
                ? "§7" + unresolved.size() + " plugin(s) unchecked this time - the source was unreachable."
                : "§7" + unresolved.size() + " plugin(s) could not be matched - §f/pm update list §7shows them.");
        }
    }

    /** Lines of the admin notice; at most NOTICE_LIMIT updates are listed individually. */
    private static List<String> buildNotice(List<UpdateCandidate> found) {
        // An empty list lets joinNotice and backgroundCheck treat "nothing pending" as "no
        // notice".
        if (found.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> lines = new ArrayList<>();
        lines.add("§8[§bPlugMaster§8] §e" + found.size() + " update(s) available:");
        for (int i = 0; i < found.size(); i++) {
            // With 7 updates this writes the header, the first five entries and "... and 2 more",
            // then stops.
            if (i == NOTICE_LIMIT) {
                lines.add("  §7... and " + (found.size() - NOTICE_LIMIT) + " more - §f/pm update check");
                break;
            }
            UpdateCandidate candidate = found.get(i);
            lines.add("  §f" + candidate.plugin().name() + " §7" + candidate.plugin().version()
                + " §8-> §a" + candidate.newVersion());
        }
        // The list is shared with every joinNotice caller, so it is handed out read-only.
        return Collections.unmodifiableList(lines);
    }

    private void printUnresolved(Consumer<String> out) {
        List<InstalledPlugin> unresolved = this.lastUnresolved;
        if (unresolved.isEmpty()) {
            out.accept("§aEvery plugin could be matched.");
            return;
        }
        // Both the heading and the closing hint depend on whether the last check reached Modrinth
        // at all.
        out.accept(lastRunIncomplete
            ? "§eUnchecked - the last pass did not get through, this says nothing about the plugins:"
            : "§7Could not be matched (found on neither Modrinth nor Hangar unambiguously):");
        for (InstalledPlugin plugin : unresolved) {
            out.accept("  §8- §f" + plugin.name() + " §7v" + plugin.version()
                + " §8(" + plugin.fileName() + ")");
        }
        out.accept(lastRunIncomplete
            ? "§7Try again with §f/pm update check§7."
            : "§7These plugins still have to be updated by hand.");
    }

    // ────────────────────────────────────────────────────────────────────
    // installing
    // ────────────────────────────────────────────────────────────────────

    private void install(String pluginFilter, Consumer<String> out) {
        // Works on the snapshot from the last check and does not scan again, so it installs what
        // was reported.
        List<UpdateCandidate> candidates = this.lastFound;
        if (candidates.isEmpty()) {
            out.accept("§7Nothing to do.");
            return;
        }

        List<UpdateCandidate> remaining = new ArrayList<>();
        int installed = 0;
        int skipped = 0;
        int matched = 0;

        // Candidates left out by the filter, skipped or failed stay in remaining; successful and
        // already staged ones are dropped.
        for (UpdateCandidate candidate : candidates) {
            String name = candidate.plugin().name();
            // The name is compared case-insensitively, so "/pm update worldedit" matches a plugin
            // called WorldEdit.
            if (pluginFilter != null && !name.equalsIgnoreCase(pluginFilter)) {
                remaining.add(candidate);
                continue;
            }
            matched++;

            // A candidate staged since the check is counted as matched but is neither retried nor
            // kept.
            if (installer.isStaged(candidate)) {
                out.accept("§7" + name + " is already waiting - " + restartHint());
                continue;
            }
            // Blocked candidates stay pending so that they keep showing up in notices and later
            // runs.
            if (!candidate.downloadable()) {
                out.accept("§e" + name + " skipped: " + candidate.blockedReason());
                skipped++;
                remaining.add(candidate);
                continue;
            }

            // A null result means the file was downloaded and staged; any other string is the
            // reason it failed.
            String error = installer.install(candidate);
            if (error == null) {
                out.accept("§a" + name + " " + candidate.newVersion() + " downloaded.");
                installed++;
            } else {
                out.accept("§c" + name + " failed: " + error);
                skipped++;
                remaining.add(candidate);
            }
        }

        // The notice is rebuilt together with the list, so a joining admin no longer sees what was
        // just installed.
        this.lastFound = remaining;
        this.lastNotice = buildNotice(remaining);

        // Checked after the state update, which changes nothing in that case because every
        // candidate went to remaining.
        if (pluginFilter != null && matched == 0) {
            out.accept("§7There is no update pending for '" + pluginFilter + "'.");
            return;
        }

        if (installed > 0) {
            out.accept("§a" + installed + " update(s) prepared - " + restartHint());
        }
        // Reached when every matched candidate was already staged, for example when the same
        // update command is run twice.
        if (installed == 0 && skipped == 0 && matched > 0) {
            out.accept("§7Everything is prepared already - " + restartHint());
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // download – plugins that are not on the server yet
    // ────────────────────────────────────────────────────────────────────

    private void search(String query, Consumer<String> out) {
        // Search needs Modrinth, so with it switched off this returns before any request is made.
        if (!config.modrinthEnabled) {
            out.accept("§cModrinth is switched off in the config, so there is nothing to search.");
            return;
        }
        List<ModrinthSource.Hit> hits;
        try {
            // downloaderResults from the config is passed as the result limit.
            hits = modrinth.search(query, config.downloaderResults);
        } catch (IOException | RuntimeException e) {
            out.accept("§cSearch failed: " + message(e));
            return;
        } 
        if (hits.isEmpty()) {
            out.accept("§7Nothing found for '" + query + "' that fits " + platformLabel() + ".");
            return;
        }
        out.accept("§8§m----§r §b" + hits.size() + " result(s) for '" + query + "' §8§m----");
        for (ModrinthSource.Hit hit : hits) {
            out.accept("  §f" + hit.title + " §8[§7" + hit.slug + "§8] §8- §7"
                + downloadCount(hit.downloads) + " downloads");
            if (hit.description != null && !hit.description.isEmpty()) {
                out.accept("    §8" + shorten(hit.description, 90));
            }
        }
        out.accept("§7Fetch one with §f/pm download <id> §7- the id is the part in brackets.");
    }

    private void download(String slugOrId, Consumer<String> out) {
        if (!config.modrinthEnabled) {
            out.accept("§cModrinth is switched off in the config, so there is nothing to download from.");
            return;
        }

        ModrinthSource.Download file;
        try {
            file = modrinth.downloadFor(slugOrId);
        } catch (IOException | RuntimeException e) {
            out.accept("§c'" + slugOrId + "' could not be looked up: " + message(e));
            return;
        } 
        if (file == null) {
            out.accept("§7No version of '" + slugOrId + "' fits " + platformLabel()
                + " on the configured release channel.");
            return;
        }

        List<String> installed = new ArrayList<>();
        // Names of the plugins on the server right now are handed to installNew, which can use
        // them to check the new file against them.
        for (InstalledPlugin plugin : scanner.scan()) {
            installed.add(plugin.name());
        }

        out.accept("§7Fetching " + file.fileName + " ...");
        // The file is checked against the SHA-1 published with the Modrinth version.
        String error = installer.installNew(file.url, file.fileName, file.sha1, "SHA-1", installed);
        if (error != null) {
            out.accept("§c'" + slugOrId + "' was not installed: " + error);
            return;
        }

        out.accept("§a" + file.fileName + " (" + file.versionNumber + ") downloaded.");
        // A server with a native update folder can load the new jar right away; without one the
        // file takes effect only on the next proxy start.
        out.accept(platform.hasNativeUpdateFolder()
            ? "§7Start it with §f/pm load " + file.fileName + "§7, or leave it for the next restart."
            : "§7It becomes active the next time the proxy starts.");
    }

    private String platformLabel() {
        return platform.serverType().displayName()
            + (platform.gameVersion() == null ? "" : " " + platform.gameVersion());
    }

    private static String downloadCount(int downloads) {
        // Integer division drops the tail before the one decimal: 1,234,567 / 100,000 = 12, / 10.0
        // = 1.2M, so values are cut off, not rounded.
        if (downloads >= 1_000_000) {
            return (downloads / 100_000) / 10.0 + "M";
        }
        if (downloads >= 1_000) {
            // For 15,499: 15,499 / 100 = 154, / 10.0 gives "15.4k".
            return (downloads / 100) / 10.0 + "k";
        }
        return Integer.toString(downloads);
    }

    /**
     * Newlines become spaces before the length is measured; a 100-character text with max 90 keeps
     * 87 characters plus "...", exactly 90.
     */
    private static String shorten(String text, int max) {
        String flat = text.replace('\n', ' ').trim();
        return flat.length() <= max ? flat : flat.substring(0, max - 3) + "...";
    }

    private String restartHint() {
        // The same two cases as the download hint: a native update folder means the next server
        // start, otherwise the proxy's stop.
        return platform.hasNativeUpdateFolder()
            ? "they will be applied on the next server start."
            : "they will be applied when the proxy stops.";
    }

    private static String message(Throwable error) {
        // Falls back to toString when there is no message, so an exception without text still
        // shows its class name.
        return error.getMessage() == null ? error.toString() : error.getMessage();
    }
}
