/*
 * Keeps the running server and the single pregen task, and is where runs start, resume and stop.
 * start and resume read the level's save file and pass it to launch. launch refuses while a task
 * runs, saves the new run record, and only then starts the task and publishes it as current.
 * start, resume and stop share the class lock, so two runs never pass the running check together.
 * serverStarted resumes at most one run that a restart cut short, and serverStopping ends a
 * running task without marking it stopped, so the next start can resume it.
 */
package com.example.pregen;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** The running server, and the one pregen task it runs at a time. */
final class PregenRuns {
    /**
     * Set by serverStarted before any listener is told, and cleared by serverStopping after the
     * task has ended; null while no server runs.
     */
    static volatile MinecraftServer server;
    /** The last task, still given after it ended. */
    private static volatile DynamicBatchPreGen current;

    private PregenRuns() {
    }

    /** Whether a run began; the task is set when it did. */
    record Result(boolean started, String message, DynamicBatchPreGen task) {
        static Result refused(String message) {
            return new Result(false, message, null);
        }
    }

    /** The loaded level of this dimension id, or null (a malformed id too). */
    static ServerLevel level(MinecraftServer server, String dimensionId) {
        try {
            // An id that Mc.dimension cannot parse throws, and is answered like a dimension with
            // no loaded level.
            return server.getLevel(Mc.dimension(dimensionId));
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    static Iterable<ServerLevel> levels(MinecraftServer server) {
        return server.getAllLevels();
    }

    /**
     * Starts a run over a sizeBlocks-wide area; batchSize 0 takes the config's. A run a command
     * starts goes as deep as the config's depth, others all the way.
     */
    static synchronized Result start(ServerLevel level, int sizeBlocks, ChunkBatchPlan.Shape shape, int centerX,
                                     int centerZ, boolean fromCommand, int batchSize, boolean keepExisting) {
        // Checked before the save file is read, so a zero or negative size touches no file.
        if (sizeBlocks <= 0) return Result.refused("The size must be at least 1 block.");
        PreGenSaveFile saveFile;
        try {
            saveFile = PreGenSaveFile.load(level);
        } catch (IOException failure) {
            return Result.refused("Could not read " + PreGenSaveFile.fileFor(level) + ": " + failure.getMessage());
        }
        return launch(level, saveFile, sizeBlocks, shape, centerX, centerZ, fromCommand, batchSize, keepExisting, true);
    }

    /** Continues the level's last run; its done chunks are skipped. */
    static synchronized Result resume(ServerLevel level) {
        PreGenSaveFile saveFile;
        try {
            saveFile = PreGenSaveFile.load(level);
        } catch (IOException failure) {
            return Result.refused("Could not read " + PreGenSaveFile.fileFor(level) + ": " + failure.getMessage());
        }
        String dimension = Mc.id(level.dimension());
        if (!saveFile.hasLastRun()) return Result.refused("No run to resume in " + dimension + ".");
        if (saveFile.lastCompleted()) return Result.refused("The last run in " + dimension + " is complete.");
        // The recorded area runs again with the config's depth and batch size; fresh is false, so
        // the record keeps the chunks the earlier run finished.
        return launch(level, saveFile, saveFile.lastSizeBlocks(), saveFile.lastShape(), saveFile.lastCenterX(),
                saveFile.lastCenterZ(), true, 0, false, false);
    }

    private static Result launch(ServerLevel level, PreGenSaveFile saveFile, int sizeBlocks, ChunkBatchPlan.Shape shape,
                                 int centerX, int centerZ, boolean fromCommand, int batchSize, boolean keepExisting,
                                 boolean fresh) {
        // Not synchronized itself; start and resume call it under the class lock, which keeps the
        // running check and the assignment of current together.
        if (!Parts.ufpOn()) return Result.refused("Ultra Fast Pregen is off. Turn it on with /pregen ufp on.");
        if (isRunning()) return Result.refused("A pregen is running already; /pregen stop stops it.");
        PreGenConfig config = PreGenConfig.load();
        // A batch size of 0 or less takes the config's size, fitted to the heap that is free at
        // this moment.
        int batch = batchSize > 0 ? batchSize
                : PreGenConfig.fitBatchToHeap(config.batchSizeBlocks, PreGenConfig.freeHeapBytes());
        ChunkBatchPlan plan;
        try {
            plan = new ChunkBatchPlan(sizeBlocks, batch, centerX, centerZ, shape);
        } catch (ArithmeticException tooLarge) {
            return Result.refused("The area is too large.");
        }
        plan.coverRing(true);
        boolean keep = keepExisting || config.skipExistingChunks;
        // A fresh run overwriting the area forgets what earlier runs made there; a resume goes on from the record.
        if (!keep && fresh) saveFile.forget(plan);
        // The run is recorded as neither completed nor stopped and saved before the task exists,
        // so a crash from here on leaves a record that serverStarted resumes; a failed save starts
        // nothing.
        saveFile.setLastRun(sizeBlocks, centerX, centerZ, shape, false);
        saveFile.setLastStopped(false);
        try {
            saveFile.save();
        } catch (IOException failure) {
            return Result.refused("Could not write " + saveFile.file() + ": " + failure.getMessage());
        }
        DynamicBatchPreGen task = new DynamicBatchPreGen(level, plan, sizeBlocks, saveFile, config,
                fromCommand ? config.depth : PreGenConfig.Depth.FULL, keep);
        // Set before the listeners are told and before the task starts, so both see it through
        // current().
        current = task;
        PregenApiImpl.fireStart(task);
        task.start();
        // With one batch the message reads batch; with three it reads batches.
        return new Result(true, String.format(java.util.Locale.ROOT,
                "Pregenerating a %s of %d blocks around [%d, %d] in %s: %d chunks in %d batch%s.",
                shape.name().toLowerCase(java.util.Locale.ROOT), sizeBlocks, centerX, centerZ,
                task.getWorldName(), plan.totalChunks(), plan.totalBatches(), plan.totalBatches() == 1 ? "" : "es"), task);
    }

    /** Stops the running task after its current batch; it is then not resumed after a restart. */
    static synchronized boolean stop() {
        DynamicBatchPreGen task = current;
        if (task == null || !task.isRunning()) return false;
        // True marks the run as stopped, and serverStarted skips a stopped run.
        task.stop(true);
        return true;
    }

    static boolean isRunning() {
        DynamicBatchPreGen task = current;
        return task != null && task.isRunning();
    }

    static DynamicBatchPreGen current() {
        return current;
    }

    /** Learns the server, tells the listeners, and resumes runs a restart cut short. */
    static void serverStarted(MinecraftServer started) {
        server = started;
        PregenApiImpl.fireServerStarted();
        if (!PreGenConfig.load().resumeAfterRestart) return;
        for (ServerLevel level : levels(started)) {
            try {
                PreGenSaveFile saveFile = PreGenSaveFile.load(level);
                // The isRunning check lets only the first resumable level start; the others wait
                // for a later restart. autoResumes caps the retries: at 2 it is counted up to 3
                // and the run resumes, and at 3 the level is skipped.
                if (isRunning() || !saveFile.hasLastRun() || saveFile.lastCompleted() || saveFile.lastStopped()
                        || saveFile.autoResumes() >= 3) continue;
                // Counted and saved before resuming, so a run that brings the server down again
                // still uses up a retry.
                saveFile.countAutoResume();
                saveFile.save();
                // resume turns its own read failures into a refused result, which is only logged.
                Result result = resume(level);
                PreGenMod.LOGGER.info("[PreGen] Resuming the run in {} cut short by a restart: {}",
                        Mc.id(level.dimension()), result.message());
            } catch (IOException failure) {
                PreGenMod.LOGGER.warn("[PreGen] Could not read the run record of {}", Mc.id(level.dimension()), failure);
            }
        }
    }

    /** Ends the task without marking it stopped, so a restart resumes it; then forgets the server. */
    static void serverStopping() {
        DynamicBatchPreGen task = current;
        if (task != null && task.isRunning()) {
            // False leaves the run unmarked, so a restart resumes it; waiting for the end keeps
            // the task from outliving the server reference cleared below.
            task.stop(false);
            task.awaitEnd();
        }
        PregenApiImpl.fireServerStopping();
        server = null;
    }
}
