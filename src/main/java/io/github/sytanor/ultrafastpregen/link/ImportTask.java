/*
 * Copies chunks from another world's region files, or from saved folders being merged, into this
 * server's storage on a daemon thread, with a static slot allowing one task at a time. A run first
 * builds per-dimension plans, either from a fingerprint comparison for an import or directly from
 * the given folders for a merge. Then, file by file, it validates each chunk, drops those the
 * server currently holds, writes the rest under the absent-or-part-generated rule, and copies
 * entity data for the chunks actually written. The counters are volatile so describe can read them
 * from other threads. Stop requests and server shutdown are checked between region files, and
 * check mode only counts.
 */
package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.link.region.RegionReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Imports another world's region files into this server, or merges saved folders into it,
 * on a background thread. Only one import runs at a time.
 */
final class ImportTask {
    /**
     * Holds the running task; launch claims it only when empty, and run clears it only while it
     * still holds this task.
     */
    private static final AtomicReference<ImportTask> CURRENT = new AtomicReference<>();
    /**
     * Minimum gap between progress lines in the log.
     */
    private static final long PROGRESS_NANOS = TimeUnit.SECONDS.toNanos(5);
    /** Individual rejections worth logging before they are only counted. */
    private static final int LOGGED_REJECTIONS = 10;

    /** One saved dimension of the source world. {@code dimension} is the target id. */
    private record DimensionPlan(String id, String dimension, Path folder, List<Path> regions) {}
    /** A saved folder to merge into the {@code target} dimension. */
    record Source(String label, Path folder, String target) {}

    /**
     * The world folder for an import; for a merge it is the first source's folder and appears only
     * in messages.
     */
    private final Path source;
    /**
     * Null for an import; non-null selects mergePlans and the merge wording.
     */
    private final List<Source> merge;
    /**
     * Given by merges only; receives whether the run completed.
     */
    private final Consumer<Boolean> onFinished;
    private final boolean check;
    private final boolean force;
    private final PregenWorlds.CommandReply requester;
    private final long startedAt = System.nanoTime();

    /**
     * The first reason recorded stands; later cancels and the shutdown check leave it as is.
     */
    private volatile String stopReason;
    private volatile String stage = "comparing the fingerprints";
    private volatile long regionsTotal;
    private volatile long regionsDone;
    private volatile long scanned;
    private volatile long imported;
    private volatile long kept;
    private volatile long held;
    private volatile long rejected;
    private volatile long entities;
    private volatile long replacedPartial;
    /**
     * Plain field, since only the import thread reads and writes it.
     */
    private long lastProgressAt = System.nanoTime();

    private ImportTask(Path source, List<Source> merge, boolean check, boolean force,
                       PregenWorlds.CommandReply requester, Consumer<Boolean> onFinished) {
        this.source = source;
        this.merge = merge;
        this.onFinished = onFinished;
        this.check = check;
        this.force = force;
        this.requester = requester;
    }

    static ImportTask current() {
        return CURRENT.get();
    }

    static ImportTask start(Path source, boolean check, boolean force,
                            PregenWorlds.CommandReply requester) {
        return launch(new ImportTask(source, null, check, force, requester, null));
    }

    static ImportTask startMerge(List<Source> sources, PregenWorlds.CommandReply requester,
                                 Consumer<Boolean> onFinished) {
        // An empty list throws here, before any task is claimed.
        return launch(new ImportTask(sources.get(0).folder(), sources, false, false, requester, onFinished));
    }

    private static ImportTask launch(ImportTask task) {
        if (!CURRENT.compareAndSet(null, task)) {
            // Null tells the caller another task is already running; nothing is started.
            return null;
        }
        Thread thread = new Thread(task::run, "UFP-Link-Import");
        // Daemon, so the thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return task;
    }

    void cancel(String reason) {
        // Only records the reason; the run notices it between region files, so the file in
        // progress is finished first.
        if (stopReason == null) {
            stopReason = reason;
        }
    }

    String describe() {
        return String.format(Locale.ROOT,
            "%s %s: %s | %d/%d region files | %,d chunks %s, %,d already here, %,d held by "
                + "the server, %,d rejected | %,d with mobs | %s",
            check ? "Checking" : merge != null ? "Merging" : "Importing", source, stage,
            regionsDone, regionsTotal,
            imported, check ? "to import" : "imported", kept, held, rejected, entities, elapsed());
    }

    private String elapsed() {
        long seconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startedAt);
        // For example 125 seconds gives "2m 5s".
        return seconds >= 60 ? (seconds / 60) + "m " + (seconds % 60) + "s" : seconds + "s";
    }

    private void run() {
        boolean complete = false;
        try {
            List<DimensionPlan> plans = merge != null ? mergePlans() : comparedPlans();
            // Null means the refusal was already reported through fail.
            if (plans == null) {
                return;
            }
            tell(String.format(Locale.ROOT, "%s %s: %d region files in %d dimensions.",
                check ? "Checking" : merge != null ? "Merging" : "Importing",
                source, regionsTotal, plans.size()), false);

            for (DimensionPlan plan : plans) {
                if (stopped()) break;
                importDimension(plan);
            }

            String summary = String.format(Locale.ROOT,
                "%s %,d chunks%s; %,d already here, %,d held by the server, %,d rejected "
                    + "(%d/%d region files, %s).",
                check ? "Would import" : merge != null ? "Merged" : "Imported", imported,
                check ? "" : String.format(Locale.ROOT, " (%,d over part-generated ones, %,d with mobs)",
                    replacedPartial, entities),
                kept, held, rejected, regionsDone, regionsTotal, elapsed());
            if (stopReason != null) {
                summary = "Stopped (" + stopReason + "). " + summary + " Run it again to continue.";
            }
            // Unreadable region files are counted as done, so a run that skipped them can still be
            // complete.
            complete = stopReason == null && regionsDone == regionsTotal;
            tell(summary, true);
        } catch (Throwable failure) {  // OutOfMemoryError included
            UfpLink.LOGGER.error("[UFP Link] {} from {} failed",
                merge != null ? "Merge" : "Import", source, failure);
            fail("It failed: " + failure + " (see the server log). Chunks written so far stay; "
                + "running it again continues.");
        } finally {
            CURRENT.compareAndSet(this, null);
            if (onFinished != null) {
                onFinished.accept(complete);
            }
        }
    }

    private List<DimensionPlan> mergePlans() throws IOException {
        List<DimensionPlan> plans = new ArrayList<>();
        for (Source part : merge) {
            List<Path> regions = regionFiles(part.folder().resolve("region"));
            // All files are counted before importing starts, so progress shows a fixed total.
            regionsTotal += regions.size();
            plans.add(new DimensionPlan(part.label(), part.target(), part.folder(), regions));
        }
        return plans;
    }

    private List<DimensionPlan> comparedPlans() throws IOException {
        Fingerprint theirs = Fingerprint.read(source);
        if (theirs == null) {
            fail(source + " has no ufplink-fingerprint.json. Start the server of that "
                + "world once with Ultra Fast Pregen Link installed (or run "
                + "/ufplink fingerprint there), stop it, then import.");
            return null;
        }
        Fingerprint.Comparison comparison =
            Fingerprint.compare(theirs, Fingerprint.compute());
        // Every blocking line is reported; importable below decides whether to stop.
        for (String line : comparison.blocking()) {
            fail(line);
        }
        for (String line : comparison.differences()) {
            // The force prefix appears only when forcing actually applies, that is with nothing
            // blocking.
            tell((force && comparison.blocking().isEmpty() ? "Imported anyway (force): " : "") + line, false);
        }
        for (String line : comparison.notes()) {
            tell(line, false);
        }
        if (!comparison.importable(force)) {
            fail(!comparison.blocking().isEmpty()
                ? "Nothing was imported."
                : !comparison.differences().isEmpty()
                    ? "Nothing was imported. Add force only if that world generates exactly like "
                    + "this one; otherwise chunks from it will not line up with the ones this "
                    + "server generates next to them."
                    : "The source world has no dimension this server has.");
            return null;
        }

        List<DimensionPlan> plans = new ArrayList<>();
        for (String id : comparison.dimensions()) {
            // Dimensions this server lacks are skipped, and their files are not counted in the
            // total.
            if (!UfpLink.worlds().dimensions().contains(id)) {
                continue;
            }
            Path folder = SeparateWorld.folderIn(source, id);
            List<Path> regions = regionFiles(folder.resolve("region"));
            regionsTotal += regions.size();
            plans.add(new DimensionPlan(id, id, folder, regions));
        }
        return plans;
    }

    private boolean stopped() {
        // A server shutdown becomes the stop reason unless one is already set.
        if (stopReason == null && !UfpLink.worlds().serverRunning()) {
            stopReason = "the server is stopping";
        }
        return stopReason != null;
    }

    private static List<Path> regionFiles(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // Keeps only files regionOf recognizes, sorted so files are visited in name order.
            return files.filter(file -> RegionReader.regionOf(file) != null).sorted().toList();
        }
    }

    private void importDimension(DimensionPlan plan) throws IOException {
        PregenWorlds worlds = UfpLink.worlds();
        int dataVersion = worlds.dataVersion();
        Path entityFolder = plan.folder().resolve("entities");

        for (Path regionFile : plan.regions()) {
            if (stopped()) return;
            stage = plan.id() + " " + regionFile.getFileName();
            List<PregenWorlds.ChunkWrite> frames = new ArrayList<>();

            try (RegionReader reader = RegionReader.open(regionFile)) {
                for (int[] chunk : reader.chunks()) {
                    ChunkPos pos = new ChunkPos(chunk[0], chunk[1]);
                    // Counts every listed chunk, including those rejected below.
                    scanned++;
                    try {
                        ByteBuffer frame = reader.frame(pos.x, pos.z);
                        String problem = ChunkFrames.checkChunk(frame, pos, dataVersion);
                        if (problem != null) {
                            reject(plan.id(), pos, problem);
                            continue;
                        }
                        // The full flag comes from the frame itself and feeds the part-generated
                        // rule used by writeChunks.
                        frames.add(new PregenWorlds.ChunkWrite(pos.toLong(), frame, ChunkFrames.isFull(frame), null));
                    } catch (IOException | RuntimeException failure) {
                        // A bad chunk is rejected on its own; the rest of the file still imports.
                        reject(plan.id(), pos, failure.toString());
                    }
                }
            } catch (IOException failure) {
                UfpLink.LOGGER.warn("[UFP Link] Could not read {}: {}", regionFile, failure.toString());
                // An unreadable file counts as done so progress can finish; its chunks are neither
                // scanned nor rejected.
                regionsDone++;
                continue;
            }

            // Chunks the server currently holds are left out of the write.
            Set<Long> heldNow = new HashSet<>();
            // Asks the server, in one call, which of this file's chunks it holds right now.
            for (long chunk : worlds.heldChunks(plan.dimension(),
                frames.stream().mapToLong(PregenWorlds.ChunkWrite::chunk).toArray())) {
                heldNow.add(chunk);
            }
            if (!heldNow.isEmpty()) {
                frames.removeIf(write -> heldNow.contains(write.chunk()));
            }
            held += heldNow.size();

            // Writes only where nothing is stored, or a full chunk over a part-generated one. With
            // check set, the counts are what would be written. Unwritten frames count as kept, so 900
            // frames with 700 written gives 200 kept.
            PregenWorlds.WriteResult result = worlds.writeChunks(plan.dimension(), PregenWorlds.Store.CHUNKS,
                frames, PregenWorlds.WriteRule.ABSENT_OR_PART_GENERATED, check);
            replacedPartial += result.replaced();
            imported += result.written().length;
            kept += frames.size() - result.written().length;

            // Entities follow only chunks actually written, from the file of the same name in the
            // entities folder; check mode writes none.
            if (!check && result.written().length > 0) {
                importMobs(plan.dimension(), dataVersion, entityFolder.resolve(regionFile.getFileName()),
                    result.written());
            }
            regionsDone++;

            // Logs at most once per interval, measured from the last progress line.
            if (System.nanoTime() - lastProgressAt > PROGRESS_NANOS) {
                lastProgressAt = System.nanoTime();
                UfpLink.LOGGER.info("[UFP Link] {}", describe());
            }
        }
    }

    /**
     * Copies entity frames only for the given chunks, under the ABSENT rule, so existing entity
     * data is never overwritten. A missing entity file means nothing to copy, and entity frames
     * failing checkEntities are dropped without counting as rejections.
     */
    private void importMobs(String dimension, int dataVersion, Path file, long[] chunks) {
        if (!Files.isRegularFile(file)) {
            return;
        }
        List<PregenWorlds.ChunkWrite> frames = new ArrayList<>();
        try (RegionReader reader = RegionReader.open(file)) {
            for (long chunk : chunks) {
                ChunkPos pos = new ChunkPos(chunk);
                // Written chunks with no entity record in this file are skipped.
                if (!reader.has(pos.x, pos.z)) {
                    continue;
                }
                try {
                    ByteBuffer entityFrame = reader.frame(pos.x, pos.z);
                    if (ChunkFrames.checkEntities(entityFrame, pos, dataVersion) == null) {
                        frames.add(new PregenWorlds.ChunkWrite(chunk, entityFrame, true, null));
                    }
                } catch (IOException | RuntimeException failure) {
                    UfpLink.LOGGER.warn("[UFP Link] Entities of chunk [{}, {}] in {} not imported: {}",
                        pos.x, pos.z, file, failure.toString());
                }
            }
            // Adds only the frames that writeChunks reports as written.
            entities += UfpLink.worlds().writeChunks(dimension, PregenWorlds.Store.ENTITIES, frames,
                PregenWorlds.WriteRule.ABSENT, false).written().length;
        } catch (IOException failure) {
            UfpLink.LOGGER.warn("[UFP Link] Could not import the entities in {}: {}", file, failure.toString());
        }
    }

    private void reject(String dimension, ChunkPos pos, String why) {
        rejected++;
        // The first ten rejections are logged in full, the eleventh also logs one notice, and any
        // after that are only counted.
        if (rejected <= LOGGED_REJECTIONS) {
            UfpLink.LOGGER.warn("[UFP Link] {} chunk [{}, {}] not imported: {}",
                dimension, pos.x, pos.z, why);
        } else if (rejected == LOGGED_REJECTIONS + 1) {
            UfpLink.LOGGER.warn("[UFP Link] More chunks were rejected; they are only counted from here on.");
        }
    }

    private void tell(String message, boolean toOps) {
        UfpLink.LOGGER.info("[UFP Link] {}", message);
        // Without a requester, messages go only to the log.
        if (requester != null) {
            requester.tell("[UFP Link] " + message, toOps);
        }
    }

    private void fail(String message) {
        UfpLink.LOGGER.warn("[UFP Link] {}", message);
        if (requester != null) {
            requester.fail("[UFP Link] " + message);
        }
    }
}
