/*
 * Runs one pregen at a time in two stages: generate an area into a separate world, then merge that
 * world into the target dimension. start and resume make the same refusal checks, claim the static
 * CURRENT slot with compareAndSet, and then call generate or merge. generate writes the job file,
 * opens the separate world and starts the pregen API; a daemon watcher thread then polls until the
 * pregen stops and either merges or ends the job. merge hands the separate world to ImportTask,
 * whose callback deletes the folder on success. finish frees CURRENT, and the job file left on
 * disk lets resume pick up after a stop, crash or restart.
 */
package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.api.PregenApi;
import io.github.sytanor.ultrafastpregen.api.PregenRequest;
import io.github.sytanor.ultrafastpregen.api.PregenStatus;
import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.api.StartResult;
import io.github.sytanor.ultrafastpregen.link.tool.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A pregen: {@code /ufplink pregen} generates an area into a separate world, then merges that world into the target.
 * If it is cut short, {@code /ufplink pregen resume} finishes it from the separate world on disk. It refuses areas
 * that reach past the world limit.
 */
final class PregenJob {
    /** The furthest block coordinate a pregen may reach. */
    private static final long MAX_WORLD_COORDINATE = 29_999_984L;

    /**
     * Kept inside the separate world's folder, so deleting that folder after a successful merge
     * removes it too.
     */
    static final String JOB_FILE = "ufplink-job.json";

    /**
     * Holds the running job or null; finish clears it only while it still holds that same job.
     */
    private static final AtomicReference<PregenJob> CURRENT = new AtomicReference<>();

    /** Where the job is; it is written at each step so {@code resume} knows where to pick up. */
    enum State { GENERATING, MERGING }

    private final String target;
    private final int worldK;
    private final int centerX;
    private final int centerZ;
    /** Who asked, for the messages; may be {@code null}. */
    private final PregenWorlds.CommandReply requester;
    /** The one separate world of this target, however often it is pregenerated. */
    private final String separateId;
    private final Path folder;

    /** The separate world being generated into, open from generation to closing. */
    private volatile String separate;

    /**
     * These volatile fields are read and written by the command thread, the watcher thread and the
     * merge callback.
     */
    private volatile State state = State.GENERATING;
    /** A started, unstopped pregen, so {@link #cancel} knows whether there is one to stop. */
    private volatile boolean generating;
    /**
     * The first cancel reason; once set, it also stops a finished generation from being merged.
     */
    private volatile String stopReason;

    private PregenJob(String target, int worldK, int centerX, int centerZ, PregenWorlds.CommandReply requester) {
        this.target = target;
        this.worldK = worldK;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.requester = requester;
        // The separate id and folder depend only on the target, so a resumed job for the same
        // target lands on the same folder.
        this.separateId = SeparateWorld.idFor(target);
        this.folder = UfpLink.worlds().separateWorldFolder(target, separateId);
    }

    static PregenJob current() {
        return CURRENT.get();
    }

    /** Whether the area, with its ring of neighbor chunks, stays within the world limit. */
    static boolean fitsWorld(int worldK, int x, int z) {
        // The area reaches worldK * 500 blocks from the center, plus neighborChunks + 1 chunks of
        // 16 blocks. With worldK 10 and 2 neighbor chunks the reach is 5000 + 48 = 5048, so a
        // center at x 29 994 936 just fits and 29 994 937 does not. Longs keep large values from
        // overflowing.
        long reach = worldK * 500L + (UfpLink.worlds().neighborChunks() + 1) * 16L;
        return Math.abs((long) x) + reach <= MAX_WORLD_COORDINATE
                && Math.abs((long) z) + reach <= MAX_WORLD_COORDINATE;
    }

    /** Starts a pregen, or says why not. */
    static String start(String target, int worldK, int x, int z, PregenWorlds.CommandReply requester) {
        String problem = refusal(target);
        if (problem != null) {
            return problem;
        }
        if (!fitsWorld(worldK, x, z)) {
            return String.format(Locale.ROOT,
                    "A %dk area centered on [%d, %d] reaches past the world limit.", worldK, x, z);
        }
        PregenJob job = new PregenJob(target, worldK, x, z, requester);
        // A job file left behind means an unfinished pregen of this target.
        if (Files.isRegularFile(job.folder.resolve(JOB_FILE))) {
            return "A pregen of " + target + " was cut short before; continue it with /ufplink pregen resume"
                    + " (or delete " + job.folder + " to start over).";
        }
        // refusal already saw no job, but another command can claim the slot between that check
        // and this one; compareAndSet lets only one of them win.
        if (!CURRENT.compareAndSet(null, job)) {
            return "A pregen is running: /ufplink status, /ufplink cancel.";
        }
        job.generate();
        return null;
    }

    /** Continues a pregen that was cut short, from the separate world it left on disk. */
    @SuppressWarnings("unchecked")
    static String resume(PregenWorlds.CommandReply requester) {
        Path jobFile = unfinishedJobFile();
        if (jobFile == null) {
            return "No pregen was cut short in this world.";
        }
        PregenJob job;
        State state;
        try {
            // A missing or mistyped field shows up as a ClassCastException, NullPointerException
            // or IllegalArgumentException, all caught below as RuntimeException and reported with
            // the file's path.
            Map<String, Object> json = (Map<String, Object>) Json.parse(Files.readString(jobFile, StandardCharsets.UTF_8));
            String target = (String) json.get("target");
            if (!UfpLink.worlds().dimensions().contains(target)) {
                return jobFile + " is for " + target + ", which this server does not have.";
            }
            String problem = refusal(target);
            if (problem != null) {
                return problem;
            }
            job = new PregenJob(target, ((Number) json.get("world_k")).intValue(), ((Number) json.get("x")).intValue(),
                    ((Number) json.get("z")).intValue(), requester);
            state = State.valueOf((String) json.get("state"));
        } catch (IOException | RuntimeException failure) {
            return "Could not read " + jobFile + ": " + failure;
        }
        if (!CURRENT.compareAndSet(null, job)) {
            return "A pregen is running: /ufplink status, /ufplink cancel.";
        }
        // A job stopped while merging skips generation, since its separate world was already
        // generated.
        if (state == State.MERGING) {
            job.merge();
        } else {
            job.generate();
        }
        return null;
    }

    /**
     * Returns the first reason a new pregen of target cannot run, or null; it only reads CURRENT,
     * so callers still claim the slot with compareAndSet.
     */
    private static String refusal(String target) {
        if (CURRENT.get() != null) {
            return "A pregen is running: /ufplink status, /ufplink cancel.";
        }
        if (ImportTask.current() != null) {
            return "An import is running: /ufplink status, /ufplink cancel.";
        }
        if (HostJob.current() != null) {
            return "A distributed pregen is running: /ufplink host status, /ufplink cancel.";
        }
        if (SeparateWorld.isOne(target)) {
            return "That is a pregen's separate world.";
        }
        return null;
    }

    /** The job file of a pregen this world stopped with, or {@code null} when there is none. */
    static Path unfinishedJobFile() {
        PregenWorlds worlds = UfpLink.worlds();
        // Dimensions are sorted, so when several targets have unfinished jobs, the same one (the
        // first by name) is found each time.
        return worlds.dimensions().stream()
                .filter(dimension -> !SeparateWorld.isOne(dimension))
                .sorted()
                .map(dimension -> worlds.separateWorldFolder(dimension, SeparateWorld.idFor(dimension))
                        .resolve(JOB_FILE))
                .filter(Files::isRegularFile)
                .findFirst()
                .orElse(null);
    }

    private void generate() {
        PregenWorlds worlds = UfpLink.worlds();
        PregenApi pregen = UfpLink.pregen();
        try {
            // The job file is written before anything is opened, so a crash during startup still
            // leaves a record for resume.
            state = State.GENERATING;
            writeJobFile();
            separate = worlds.openSeparateWorld(target, separateId);
            StartResult started = pregen.start(PregenRequest
                    .square(separate, centerX, centerZ, worldK * 500)
                    .keepingExistingChunks());
            if (!started.started()) {
                closeSeparate();
                finish("Could not start the pregen: " + started.message(), true);
                return;
            }
            // Set only after the pregen API accepted the request; cancel checks it to decide
            // whether to call stop.
            generating = true;
        } catch (IOException | RuntimeException failure) {
            UfpLink.LOGGER.error("[UFP Link] Could not start the pregen", failure);
            closeSeparate();
            finish("Could not start the pregen: " + failure, true);
            return;
        }
        tell(String.format(Locale.ROOT,
                "Generating a %dk x %dk area around [%d, %d] for %s in a separate world (%s); it is"
                        + " merged into %s when it is done.",
                worldK, worldK, centerX, centerZ, target, separateId, target));
        // The watcher runs off the calling thread so the command returns at once; as a daemon
        // thread it does not keep the JVM alive.
        Thread watcher = new Thread(this::watch, "UFP-Link-Pregen");
        watcher.setDaemon(true);
        watcher.start();
    }

    private void watch() {
        PregenApi pregen = UfpLink.pregen();
        try {
            // Polls twice a second until the pregen API reports it is no longer running, for
            // whatever reason.
            while (pregen.isRunning()) {
                Thread.sleep(500L);
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return;
        }
        generating = false;
        PregenStatus status = pregen.status().orElse(null);
        boolean completed = status != null && status.state() == PregenStatus.State.COMPLETED;
        // Checked before closing the separate world, which stays open on this path; the job file
        // still says GENERATING, so resume starts generation again over the same separate world.
        if (!UfpLink.worlds().serverRunning()) {
            // The merge cannot run without a server; resume picks it up later.
            finish("The server stopped during the pregen; /ufplink pregen resume continues it.", true);
            return;
        }
        closeSeparate();
        // A cancel sets stopReason, so a pregen the API reports as COMPLETED is still not merged
        // after one.
        if (completed && stopReason == null) {
            merge();
        } else {
            // Names the cancel reason if there is one, else the API's stage; a progress of 0.4237,
            // for example, shows as 42.4%.
            finish(String.format(Locale.ROOT,
                    "The pregen stopped (%s) at %.1f%%; /ufplink pregen resume continues it.",
                    stopReason != null ? stopReason : (status != null ? status.stage() : "no status"),
                    status != null ? status.progress() * 100.0 : 0.0), true);
        }
    }

    /** Closes the separate world; deleting it is a later step. */
    private void closeSeparate() {
        // Clearing the field before closing makes a second call do nothing; a failed close is only
        // logged, so the caller still reaches finish.
        String id = separate;
        if (id == null) {
            return;
        }
        separate = null;
        try {
            UfpLink.worlds().closeSeparateWorld(id);
        } catch (IOException | RuntimeException failure) {
            UfpLink.LOGGER.warn("[UFP Link] Closing the separate world {} failed", id, failure);
        }
    }

    private void merge() {
        // The state is set and written before the merge starts, so any stop from here on resumes
        // at the merge instead of generating again.
        state = State.MERGING;
        try {
            // A failed write is only logged and the merge still runs; the file on disk may then
            // still say GENERATING.
            writeJobFile();
        } catch (IOException failure) {
            UfpLink.LOGGER.warn("[UFP Link] Could not write the job file", failure);
        }
        ImportTask task = ImportTask.startMerge(
                List.of(new ImportTask.Source(separateId, folder, target)), requester, complete -> {
                    if (complete) {
                        // On success the folder, job file included, is removed before CURRENT is
                        // freed.
                        deleteFolder();
                        finish("Pregen of " + target + " done: the separate world was merged"
                                + " and deleted.", false);
                    } else {
                        // The job file stays so resume can finish the merge.
                        finish("The merge stopped; /ufplink pregen resume continues it.", true);
                    }
                });
        // A null task means no merge started; the job ends and keeps its MERGING job file.
        if (task == null) {
            finish("Another import is running; /ufplink pregen resume merges the pregen later.", true);
        }
    }

    /** Stops the pregen or the merge, whichever is running. */
    void cancel(String reason) {
        // Only the first reason is kept, so later cancels do not replace the message.
        if (stopReason == null) {
            stopReason = reason;
        }
        // Until generating is set there is no started pregen to stop.
        if (state == State.GENERATING && generating) {
            UfpLink.pregen().stop();
        }
        ImportTask merging = ImportTask.current();
        if (state == State.MERGING && merging != null) {
            merging.cancel(reason);
        }
    }

    /** The progress line of {@code /ufplink status}. */
    String describe() {
        if (state == State.MERGING) {
            ImportTask merging = ImportTask.current();
            return merging != null
                    ? merging.describe()
                    : "Merging the separate world into " + target + ".";
        }
        // Before the pregen has started, or after it stopped, there is no status to show.
        PregenStatus status = generating ? UfpLink.pregen().status().orElse(null) : null;
        if (status == null) {
            return "Starting the pregen of " + target + ".";
        }
        // The ETA uses integer division, so 93 500 ms shows as "93 s"; a negative ETA shows as
        // unknown.
        return String.format(Locale.ROOT,
                "Generating %dk x %dk around [%d, %d] for %s in %s: %.1f%% (%,d/%,d chunks) | %.1f chunks/s | ETA %s | %s",
                worldK, worldK, centerX, centerZ, target, separateId,
                status.progress() * 100.0, status.doneChunks(), status.totalChunks(), status.chunksPerSecond(),
                status.etaMillis() < 0 ? "unknown" : (status.etaMillis() / 1000) + " s", status.stage());
    }

    private void writeJobFile() throws IOException {
        Files.createDirectories(folder);
        // The job file is rewritten whole at each step, with the link's name filling the about
        // text for anyone who opens it.
        Files.writeString(folder.resolve(JOB_FILE), String.format(Locale.ROOT,
                "{\"about\": \"A pregen of %s that is not finished; /ufplink pregen resume continues it.\","
                        + " \"target\": \"%s\", \"world_k\": %d, \"x\": %d, \"z\": %d, \"state\": \"%s\"}\n",
                "Ultra Fast Pregen Link", target, worldK, centerX, centerZ, state.name()), StandardCharsets.UTF_8);
    }

    /** Deletes the finished separate world: it is only the leftover of the merge. */
    private void deleteFolder() {
        try {
            SeparateWorld.delete(folder);
        } catch (IOException failure) {
            UfpLink.LOGGER.warn("[UFP Link] Could not delete {}; delete it by hand", folder, failure);
        }
    }

    private void finish(String message, boolean problem) {
        // compareAndSet leaves CURRENT alone when it already holds a different job.
        CURRENT.compareAndSet(this, null);
        if (problem) {
            UfpLink.LOGGER.warn("[UFP Link] {}", message);
        } else {
            UfpLink.LOGGER.info("[UFP Link] {}", message);
        }
        // Problems go to the log as warnings and to the requester as failures; the requester is
        // skipped once the server has stopped.
        if (requester != null && UfpLink.worlds().serverRunning()) {
            if (problem) {
                requester.fail("[UFP Link] " + message);
            } else {
                requester.tell("[UFP Link] " + message, true);
            }
        }
    }

    /**
     * Unlike finish, this does not check whether the server is still running.
     */
    private void tell(String message) {
        UfpLink.LOGGER.info("[UFP Link] {}", message);
        if (requester != null) {
            requester.tell("[UFP Link] " + message, true);
        }
    }
}
