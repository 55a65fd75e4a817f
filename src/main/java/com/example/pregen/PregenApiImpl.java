package com.example.pregen;

import io.github.sytanor.ultrafastpregen.api.PregenApi;
import io.github.sytanor.ultrafastpregen.api.PregenListener;
import io.github.sytanor.ultrafastpregen.api.PregenRequest;
import io.github.sytanor.ultrafastpregen.api.PregenStatus;
import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.api.StartResult;
import io.github.sytanor.ultrafastpregen.api.UltraFastPregenApi;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * The {@link PregenApi} contract, backed by {@link PregenRuns}; installed
 * into {@code UltraFastPregenApi} by {@link #install}.
 *
 * <p>The {@code fire*} helpers are the single dispatch point for listener
 * callbacks: they isolate listener failures -- a throwing consumer must
 * never break the code that called it.</p>
 */
public final class PregenApiImpl implements PregenApi {
    static final PregenApiImpl INSTANCE = new PregenApiImpl();

    /**
     * Copy-on-write means each() walks a snapshot, so a callback may add or remove listeners
     * without a ConcurrentModificationException.
     */
    private final List<PregenListener> listeners = new CopyOnWriteArrayList<>();
    /** Mod version reported to consumers; set by {@link #install}. */
    private volatile String modVersion = "unknown";

    private PregenApiImpl() {}

    /** Provides this implementation to consumers. */
    static void install(String version) {
        // Set before provide() so the version is in place when the instance is handed out.
        INSTANCE.modVersion = version;
        UltraFastPregenApi.provide(INSTANCE);
    }

    @Override public int apiVersion() { return UltraFastPregenApi.VERSION; }
    @Override public String modVersion() { return modVersion; }

    @Override
    public StartResult start(PregenRequest request) {
        MinecraftServer server = PregenRuns.server;
        if (server == null) return StartResult.refused("No server is running.");
        ServerLevel level = PregenRuns.level(server, request.dimension());
        if (level == null) return StartResult.refused("Dimension " + request.dimension() + " is not loaded.");
        // Anything but CIRCLE maps to SQUARE.
        ChunkBatchPlan.Shape shape = request.shape() == PregenRequest.Shape.CIRCLE
                ? ChunkBatchPlan.Shape.CIRCLE : ChunkBatchPlan.Shape.SQUARE;
        // The run takes a side length, so the radius is doubled. multiplyExact throws
        // ArithmeticException on overflow instead of passing on a negative size.
        return result(PregenRuns.start(level, Math.multiplyExact(request.radius(), 2), shape,
                request.centerX(), request.centerZ(), false,
                request.batchSize(), request.keepsExistingChunks()));
    }

    @Override
    public StartResult resume(String dimension) {
        MinecraftServer server = PregenRuns.server;
        if (server == null) return StartResult.refused("No server is running.");
        ServerLevel level = PregenRuns.level(server, dimension);
        if (level == null) return StartResult.refused("Dimension " + dimension + " is not loaded.");
        return result(PregenRuns.resume(level));
    }

    /** PregenRuns.Result → public StartResult. An empty success message is
     *  replaced, so success always carries a confirmation. */
    private static StartResult result(PregenRuns.Result result) {
        if (!result.started()) return StartResult.refused(result.message());
        return StartResult.started(
                result.message().isEmpty() ? "Started." : result.message(),
                status(result.task()));
    }

    @Override
    public boolean stop() {
        return PregenRuns.stop();
    }

    @Override
    public boolean isRunning() {
        return PregenRuns.isRunning();
    }

    @Override
    public Optional<PregenStatus> status() {
        DynamicBatchPreGen task = PregenRuns.current();
        // With no current task the result is empty, not a STOPPED status.
        return task == null ? Optional.empty() : Optional.of(status(task));
    }

    @Override
    public void addListener(PregenListener listener) {
        // Null and already-registered listeners are ignored.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeListener(PregenListener listener) {
        listeners.remove(listener);
    }

    @Override
    public PregenWorlds worlds() {
        return PregenWorldsImpl.INSTANCE;
    }

    @Override
    public void declareCompatibleMixin(String mixinClassName) {
        WorldgenCompat.declareCompatibleMixin(mixinClassName, "API");
    }

    @Override
    public void requireMinecraftTerrain(String modId, String reason) {
        WorldgenCompat.requireMinecraftTerrain(modId, reason);
    }

    /** Builds the public snapshot from the live task state. */
    static PregenStatus status(DynamicBatchPreGen task) {
        // Checked in this order: a running task is RUNNING whatever its other flags, and a task
        // that is not running, completed or failed is STOPPED.
        PregenStatus.State state = task.isRunning() ? PregenStatus.State.RUNNING
                : task.isCompleted() ? PregenStatus.State.COMPLETED
                : task.hasFailed() ? PregenStatus.State.FAILED
                : PregenStatus.State.STOPPED;
        // Integer division, so size 2001 gives radius 1000. The floor of 1 keeps a size of 0 or 1
        // from reporting radius 0, and the cap keeps a larger command run from failing the request.
        int radius = Math.max(1, Math.min(PregenRequest.MAX_RADIUS, task.getSizeBlocks() / 2)); // half the side span
        PregenRequest request = task.getShape() == ChunkBatchPlan.Shape.CIRCLE
                ? PregenRequest.circle(task.getWorldName(), task.getCenterX(), task.getCenterZ(), radius)
                : PregenRequest.square(task.getWorldName(), task.getCenterX(), task.getCenterZ(), radius);

        // Remaining time is -1 once the state has ended. Progress of 45.0 percent is passed as
        // 0.45.
        return new PregenStatus(
                request,
                state,
                task.getTotalWorldChunks(),
                task.getCompletedChunksCount(),
                task.getKeptChunksCount(),
                task.getProgressPercent() / 100.0, // percent to fraction
                task.getChunksPerSecond(),
                task.getElapsedMillis(),
                state.ended() ? -1L : task.getEstimatedRemainingMillis(),
                task.getCurrentStageName()
        );
    }

    /** SERVER_STARTED. */
    static void fireServerStarted() {
        INSTANCE.each(PregenListener::onServerStarted);
    }

    /** SERVER_STOPPING. */
    static void fireServerStopping() {
        INSTANCE.each(PregenListener::onServerStopping);
    }

    /** START: a run began. */
    static void fireStart(DynamicBatchPreGen task) {
        // status(task) is built inside the lambda, once per listener, so each listener gets a
        // fresh snapshot.
        INSTANCE.each(listener -> listener.onStart(status(task)));
    }

    /** PROGRESS. */
    static void fireProgress(DynamicBatchPreGen task) {
        INSTANCE.each(listener -> listener.onProgress(status(task)));
    }

    static void fireFinish(DynamicBatchPreGen task) {
        INSTANCE.each(listener -> listener.onFinish(status(task)));
    }

    /** CHUNKS_SAVED: passes the packed keys of the saved chunks with the
     *  dimension id; each listener gets its own copy of the array. Skipped
     *  when there are no listeners, no level or no chunks. */
    static void fireChunksSaved(ServerLevel level, List<ChunkPos> positions) {
        // Checked first so the packed array is not built when nobody listens.
        if (INSTANCE.listeners.isEmpty() || level == null || positions.isEmpty()) return;
        String dimension = Mc.id(level.dimension());
        long[] packed = new long[positions.size()];
        for (int i = 0; i < packed.length; i++) {
            packed[i] = Mc.pack(positions.get(i));
        }
        // Each listener gets its own copy, so one that alters the array cannot affect the next.
        INSTANCE.each(listener -> listener.onChunksSaved(dimension, packed.clone()));
    }

    private void each(Consumer<PregenListener> call) {
        if (listeners.isEmpty()) return;
        for (PregenListener listener : listeners) {
            try {
                // RuntimeException and LinkageError are logged, so a consumer built against a
                // different API, for example one hitting NoSuchMethodError, does not stop later
                // listeners. Other Errors still propagate.
                call.accept(listener);
            } catch (RuntimeException | LinkageError failure) {
                // A buggy consumer must not break the caller.
                PreGenMod.LOGGER.warn("[PreGen] An API listener ({}) failed",
                        listener.getClass().getName(), failure);
            }
        }
    }
}
