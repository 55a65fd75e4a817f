/*
 * Drives one pregen run on its own daemon thread. It walks the plan's tiles row by row. For each
 * tile that is a batch, it works out which chunks are held by the server, recorded as done, stored
 * on disk or still to be made. It then generates the missing ones stage by stage in one shared
 * worker pool and saves them, along with the features and light that spill into stored neighbours.
 * Counters and stage text are written by the driver and worker threads and read by other threads
 * through volatile fields and atomics. stop() only sets flags, which the run checks between tiles
 * and between stages.
 */
package com.example.pregen;

import com.example.pregen.terrain.FastNoiseFill;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * One pregen run: the plan's batches, one after another, each generated in an
 * {@link InMemoryChunkGrid} and saved straight into the region files.
 */
final class DynamicBatchPreGen {
    private final ServerLevel level;
    private final ChunkBatchPlan plan;
    /**
     * The run's size in blocks, used only for the centre and the last-run record.
     */
    private final int sizeBlocks;
    /**
     * The level's record of done and early-saved chunks; it is saved after every batch's save and
     * again when a user stop is marked.
     */
    private final PreGenSaveFile saveFile;
    private final PreGenConfig config;
    /**
     * How far area chunks go: TERRAIN ends a batch after carvers, FEATURES after features, and
     * FULL goes on to light, spawn and the full save.
     */
    private final PreGenConfig.Depth depth;
    /** Whether chunks already stored are kept. */
    private final boolean keepExisting;
    /**
     * Lives for the whole run. It holds the writes one batch's features owe to chunks of later
     * batches, and the final blocks of saved chunks a later batch still lays next to.
     */
    private final SeamWrites seams = new SeamWrites();
    private final WorldChunkIO io;
    private final ServerBossEvent bossBar;
    /**
     * Runs run(); it is built in the constructor but only started by start().
     */
    private final Thread driver;

    /**
     * These flags are volatile because the driver thread writes them while command and listener
     * threads read them.
     */
    private volatile boolean running = true;
    private volatile boolean completed;
    private volatile boolean failed;
    private volatile boolean stopRequested;
    /** Set by a server stop: the run ends at the next stage, and is resumed after a restart. */
    private volatile boolean aborted;
    private volatile String stage = "starting";
    /**
     * stageDone and stageTotal give the count shown after the stage name; begin resets them and
     * tick advances them from worker threads.
     */
    private final AtomicLong stageDone = new AtomicLong();
    private volatile long stageTotal;
    /** Area chunks done: recorded before, kept, or saved by this run. */
    private final AtomicLong done = new AtomicLong();
    /**
     * Area chunks found stored and kept, counted once, in the batch that first meets them.
     */
    private final AtomicLong kept = new AtomicLong();
    /**
     * Area chunks this run saved itself; the chunks-per-second rate is taken from this alone.
     */
    private final AtomicLong generated = new AtomicLong();
    /**
     * Taken at construction, so elapsed time also covers any wait before start().
     */
    private final long startNanos = System.nanoTime();
    private volatile long endNanos;
    /**
     * When the boss bar and listeners were last updated, for the one-second throttle in progress.
     */
    private volatile long lastProgressNanos;

    DynamicBatchPreGen(ServerLevel level, ChunkBatchPlan plan, int sizeBlocks, PreGenSaveFile saveFile,
                       PreGenConfig config, PreGenConfig.Depth depth, boolean keepExisting) {
        this.level = level;
        this.plan = plan;
        this.sizeBlocks = sizeBlocks;
        this.saveFile = saveFile;
        this.config = config;
        this.depth = depth;
        this.keepExisting = keepExisting;
        this.io = WorldChunkIO.forLevel(level);
        this.bossBar = Mc.bossBar(Component.literal("Pregen"), BossEvent.BossBarColor.GREEN,
                BossEvent.BossBarOverlay.PROGRESS);
        // A daemon thread, so it never keeps the JVM alive on its own.
        this.driver = new Thread(this::run, "PreGen " + getWorldName());
        driver.setDaemon(true);
    }

    /**
     * Call once: a Java thread can be started only a single time.
     */
    void start() {
        driver.start();
    }

    /** Ends the run after its current batch; byUser marks the record stopped, a server stop ends it sooner. */
    void stop(boolean byUser) {
        // The run's loops check this only before each tile, so the batch being generated still
        // finishes and saves.
        stopRequested = true;
        if (byUser) {
            // The stopped mark reaches disk in run's finally block, which saves the record
            // whenever this mark is set.
            saveFile.setLastStopped(true);
        } else {
            // checkAborted turns this into a CancellationException before the next stage of the
            // current batch.
            aborted = true;
        }
    }

    /**
     * Blocks the caller until the driver thread ends; an interrupt restores the interrupt flag and
     * returns before the run has ended.
     */
    void awaitEnd() {
        try {
            driver.join();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        // Only numbers the worker threads' names.
        AtomicInteger workers = new AtomicInteger();
        // One fixed pool serves every batch of the run; it is shut down only in the finally block.
        ExecutorService pool = Executors.newFixedThreadPool(config.threads, task -> {
            Thread thread = new InMemoryChunkGrid.WorkerThread(task, "PreGen Worker #" + workers.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        PreGenMod.LOGGER.info("[PreGen] {}: {} chunks in {} batches, {} threads, depth {}, lod_export={}",
                getWorldName(), plan.totalChunks(), plan.totalBatches(), config.threads, depth, config.lodExport);
        try {
            // Counts batches begun, so it equals the plan's total only if no stop left a batch
            // tile unvisited.
            int batch = 0;
            // Tiles go row by row with z inner; a stop is seen only between tiles.
            for (int tx = 0; tx < plan.tilesPerAxis() && !stopRequested; tx++) {
                for (int tz = 0; tz < plan.tilesPerAxis() && !stopRequested; tz++) {
                    ChunkBatchPlan.Tile tile = plan.tile(tx, tz);
                    // Tiles without a batch are skipped and not counted.
                    if (!plan.isBatch(tile)) continue;
                    batch++;
                    runBatch(tile, pool, "Batch " + batch + " of " + plan.totalBatches());
                }
            }
            // A stop asked for during the last batch comes too late to leave anything undone.
            if (batch == plan.totalBatches()) {
                completed = true;
                stage = "completed";
                // Marks this run completed in the record, which is then saved at once.
                saveFile.setLastRun(sizeBlocks, getCenterX(), getCenterZ(), plan.shape(), true);
                saveFile.save();
                PreGenMod.LOGGER.info("[PreGen] {} completed: {} chunks generated, {} kept, in {} s. Cells: {}",
                        getWorldName(), generated.get(), kept.get(), getElapsedMillis() / 1000,
                        Arrays.toString(FastNoiseFill.cellCounts()));
            } else {
                stage = "stopped";
            }
        } catch (RuntimeException | IOException | LinkageError failure) {
            if (aborted) {
                stage = "stopped by the server stop";
            } else {
                failed = true;
                stage = "failed: " + failure;
                PreGenMod.LOGGER.error("[PreGen] The run in {} failed", getWorldName(), failure);
            }
        } finally {
            // shutdownNow interrupts any workers still busy, such as after a failure partway
            // through a stage.
            pool.shutdownNow();
            // endNanos is written before running is cleared, since getElapsedMillis reads it once
            // running is false.
            endNanos = System.nanoTime();
            running = false;
            try {
                // A user stop's mark is saved here, even when no batch saved the record after the
                // stop.
                if (saveFile.lastStopped()) saveFile.save();
            } catch (IOException failure) {
                PreGenMod.LOGGER.warn("[PreGen] Could not save {}", saveFile.file(), failure);
            }
            // The boss bar is changed only on the server thread, here as in progress.
            level.getServer().execute(bossBar::removeAllPlayers);
            // Listeners are told after running is false, so they read the run's final state.
            PregenApiImpl.fireFinish(this);
        }
    }

    /** Generates and saves one tile's chunks that are not done yet. */
    private void runBatch(ChunkBatchPlan.Tile tile, ExecutorService pool, String name) throws IOException {
        // Reading covers collecting the tile's chunks, then finding what the server holds, what is
        // recorded and what is stored.
        stage = name + ": reading";
        LongOpenHashSet tileChunks = new LongOpenHashSet();
        // box is the tile plus a one-chunk ring. A 4 by 4 tile at chunk (0, 0) gives x and z from
        // -1 to 4, which is 36 positions.
        LongArrayList box = new LongArrayList();
        for (int cz = tile.minChunkZ() - 1; cz <= tile.minChunkZ() + tile.chunksZ(); cz++) {
            for (int cx = tile.minChunkX() - 1; cx <= tile.minChunkX() + tile.chunksX(); cx++) {
                box.add(Mc.pack(cx, cz));
                // The tile's bounds are half-open: from min up to min plus count minus one.
                boolean inTile = cx >= tile.minChunkX() && cx < tile.minChunkX() + tile.chunksX()
                        && cz >= tile.minChunkZ() && cz < tile.minChunkZ() + tile.chunksZ();
                // Only chunks the plan generates are planned; they may lie outside the area, and
                // those become ring chunks below.
                if (inTile && plan.generates(cx, cz)) tileChunks.add(Mc.pack(cx, cz));
            }
        }
        // Held chunks are never read from disk, never made and never written back by this batch.
        LongSet held = new LongOpenHashSet(await(WorldChunkIO.findHeldByServer(level, box)));
        // skip starts as the planned chunks the record already has as done.
        LongSet skip = new LongOpenHashSet(saveFile.doneAmong(tileChunks.toLongArray()));
        // Only area chunks count toward done, as the percentage is taken over the plan's total.
        for (long pos : skip) if (inArea(pos)) done.incrementAndGet();
        // Stored neighbours and kept chunks join the grid with their saved blocks.
        Map<Long, SeamWrites.Final> adopt = new HashMap<>();
        LongSet make = new LongOpenHashSet();
        // Chunks an earlier run stored short of this run's depth (ring chunks: of features) go on from
        // their stored state.
        Map<Long, CompoundTag> partStored = new HashMap<>();
        // Ring chunks need features unless the depth stops at carvers. With depth FULL, area
        // chunks need FULL but ring chunks only FEATURES.
        ChunkStatus ringTarget = target() == ChunkStatus.CARVERS ? target() : ChunkStatus.FEATURES;
        for (long pos : box) {
            boolean planned = tileChunks.contains(pos);
            boolean recorded = planned && skip.contains(pos);
            // A held chunk is not loaded, so its status stays null.
            CompoundTag stored = held.contains(pos) ? null : await(io.load(pos)).orElse(null);
            ChunkStatus status = stored == null ? null : SeamWrites.storedStatus(stored);
            // partWay means stored but short of the status this chunk needs.
            boolean partWay = status != null && !status.isOrAfter(inArea(pos) ? target() : ringTarget);
            // A chunk is kept if it is recorded, held, or stored far enough and also outside the
            // area, covered by keepExisting, or already at the target below FULL depth. With depth
            // FULL and keepExisting off, a stored FULL area chunk missing from the record is made
            // again.
            boolean keep = recorded || held.contains(pos) || stored != null && !partWay && (!inArea(pos) || keepExisting
                    || depth != PreGenConfig.Depth.FULL && status != null && status.isOrAfter(target()));
            if (planned && !keep) {
                make.add(pos);
                // A chunk missing from disk, or one stored complete but not kept, is made from
                // nothing.
                if (!partWay) continue;
                partStored.put(pos, stored);
                // One stored past features is taken over whole; one stored before gets its terrain made
                // again, then the stored blocks that differ.
                SeamWrites.Final part = finalFromStored(stored);
                // Without a final from its stored copy the chunk is made fresh, though partStored
                // still holds its tag for the import after carvers.
                if (part != null) adopt.put(pos, part);
                continue;
            }
            // Kept chunks the record lacked join skip, so spawn and the encoder leave them alone,
            // and they are counted kept once.
            if (planned && !recorded) {
                skip.add(pos);
                if (inArea(pos)) {
                    kept.incrementAndGet();
                    done.incrementAndGet();
                }
            }
            // A final from an earlier batch wins over the stored copy; markExisting flags finals
            // that were read from disk.
            SeamWrites.Final known = seams.finalOf(pos);
            if (known == null && stored != null && !held.contains(pos)) {
                known = finalFromStored(stored);
                if (known != null) seams.markExisting(pos);
            }
            if (known != null) adopt.put(pos, known);
        }
        // Nothing to make: the forced update shows the chunks just counted, and run still counts
        // the batch.
        if (make.isEmpty()) {
            progress(true);
            return;
        }

        // The grid covers the tile's chunks; fusedTerrain picks the one-pass terrain path.
        InMemoryChunkGrid grid = new InMemoryChunkGrid(level, tile.minBlockX(), tile.minBlockZ(),
                tile.chunksX(), tile.chunksZ(), fusedTerrain(), config.parallelSteps);
        grid.setArea(plan::containsChunk);
        LongSet ring = new LongOpenHashSet();
        // Ring chunks are made only for their neighbours' sake and are encoded separately by
        // encodeRing.
        for (long pos : make) if (!inArea(pos)) ring.add(pos);
        grid.setRing(ring);
        // A copy, so chunks that continueSaved adds below skip features while skip itself keeps
        // only done or kept chunks.
        LongSet featureSkip = new LongOpenHashSet(skip);
        grid.setFeatureSkip(featureSkip);
        grid.setOutsideUnlit(LongSets.EMPTY_SET);
        grid.setParallelFeatures(config.alwaysParallelFeatures || WorldgenCompat.parallelFeaturesAllowed());
        grid.setWorkerThreads(config.threads);
        // continued holds the chunks to make that start from a stored final; fresh holds the rest,
        // made from nothing.
        LongSet continued = new LongOpenHashSet(make);
        continued.retainAll(adopt.keySet());
        LongSet fresh = new LongOpenHashSet(make);
        fresh.removeAll(continued);
        grid.setTerrainNeed(fresh, continued, adopt::containsKey, true);
        grid.setLightOwnership(held, LongSets.EMPTY_SET);
        // Set before any stage runs and left set for the whole batch.
        InMemoryChunkGrid.setCurrentGrid(grid);
        try {
            layer(grid, ChunkLayer.STRUCTURES, pool, name, grid.getStructureStageChunks());
            layer(grid, ChunkLayer.TERRAIN_PIPELINE, pool, name, grid.getTerrainStageChunks());
            LongSet keptCore = new LongOpenHashSet();
            for (Map.Entry<Long, SeamWrites.Final> saved : adopt.entrySet()) {
                // The cast unboxes the key so the fastutil set's primitive contains is used.
                if (continued.contains((long) saved.getKey())) {
                    // When continueSaved returns true, the chunk joins featureSkip and the
                    // features stage passes it by.
                    if (grid.continueSaved(saved.getKey(), partStored.get(saved.getKey()), saved.getValue()))
                        featureSkip.add((long) saved.getKey());
                    continue;
                }
                // Other adopted chunks enter with their saved blocks; those in the grid's core are
                // noted for the halo snapshot.
                grid.adoptSaved(saved.getKey(), saved.getValue());
                if (grid.isCore(saved.getKey())) keptCore.add((long) saved.getKey());
            }
            // Terrain is completed only after the saved chunks are in place, and carvers run after
            // that.
            grid.completeTerrain(pool);
            layer(grid, ChunkLayer.CARVERS, pool, name, grid.getCarverStageChunks());
            if (depth == PreGenConfig.Depth.TERRAIN) {
                // The return still runs the finally block, which disposes of the grid.
                saveEarly(grid, make, pool, name);
                return;
            }
            // Blocks stored part-way, then those earlier batches' features put into these chunks.
            for (long pos : make) {
                if (SeamWrites.importStoredChunks && partStored.containsKey(pos))
                    seams.importStored(pos, SeamWrites.diffStored(partStored.get(pos), chunk(grid, pos)));
                // take removes the owed writes, so each reaches its chunk only once.
                List<SeamWrites.Write> owed = seams.take(pos);
                if (!owed.isEmpty()) SeamWrites.applyToGenerating(chunk(grid, pos), owed);
            }
            // The snapshot is taken after the owed writes and before features; collectHaloWrites
            // runs after the features stage.
            grid.snapshotHalo(keptCore);
            layer(grid, ChunkLayer.FEATURES, pool, name, grid.getFeatureStageChunks());
            // rewritten holds the stored chunks whose saved copies features changed.
            LongSet rewritten = writeBack(grid.collectHaloWrites(pool), held);
            if (depth == PreGenConfig.Depth.FEATURES) {
                saveEarly(grid, make, pool, name);
                return;
            }
            // The stored neighbours are lit again, so the light this batch brings them is kept.
            grid.setSeamRelight(new LongOpenHashSet(adopt.keySet()), Map.of(), LongSets.EMPTY_SET);
            // Those whose blocks features changed are lit again whole, with the stored blocks around them.
            grid.addSeamRelight(rewritten, Map.of(), lightRing(rewritten, make, adopt), LongSets.EMPTY_SET);
            // Light runs over the grid's core chunks together with the seam relights set above.
            layer(grid, ChunkLayer.LIGHTING, pool, name, grid.getCoreTotalChunks());
            mergeLight(grid, make, held, rewritten);
            // The last point at which a server stop can end the batch before spawn and the main
            // save.
            checkAborted();
            begin(name + ": spawn", grid.getCoreTotalChunks());
            // Chunks in skip, whether done or kept, get no spawn and are not encoded again.
            grid.executeSpawn(pool, skip, this::tick);
            begin(name + ": saving", grid.getCoreTotalChunks());
            List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(grid.encodeForSaving(pool, skip, this::tick));
            // Ring chunks are saved in the same call as the core chunks.
            encoded.addAll(grid.encodeRing(ring, pool));
            io.save(encoded);
            // saved runs before the finally block disposes of the grid, because it reads finals
            // from grid chunks.
            saved(grid, encoded, false);
            PreGenMod.LOGGER.info("[PreGen] {} saved: {} | {} | {} | {} entities spawned", name,
                    grid.getTerrainDiagnostics(), grid.getFeatureDiagnostics(), grid.getEncodeDiagnostics(),
                    grid.getSpawnedEntities());
        } finally {
            // Runs even after a failure or stop; await may itself throw if the server is stopping.
            await(grid.dispose());
            // Finals that no later batch needs are dropped after every batch.
            seams.pruneFinals(plan);
            // An optional full collection between batches, at the cost of a pause.
            if (config.releaseMemoryEachBatch) System.gc();
        }
    }

    /** Saves the chunks as far as the depth goes; the record keeps them apart from done ones. */
    private void saveEarly(InMemoryChunkGrid grid, LongSet make, ExecutorService pool, String name)
            throws IOException {
        // The stage total is make's size, ring chunks included.
        begin(name + ": saving", make.size());
        // Chunks in skip are not in make, so they are not saved again.
        List<WorldChunkIO.EncodedChunk> encoded = grid.encodePartGenerated(make, pool);
        io.save(encoded);
        saved(grid, encoded, true);
    }

    private void saved(InMemoryChunkGrid grid, List<WorldChunkIO.EncodedChunk> encoded, boolean early)
            throws IOException {
        // Ring chunks are saved and marked handled but never recorded or counted.
        List<ChunkPos> area = new ArrayList<>();
        for (WorldChunkIO.EncodedChunk chunk : encoded) {
            // Every saved chunk is marked handled before any final is kept, so
            // hasUnhandledNeighbor sees this whole batch as handled.
            seams.markHandled(Mc.pack(chunk.pos()), true);
            if (inArea(Mc.pack(chunk.pos()))) area.add(chunk.pos());
        }
        // Finals are kept for the chunks a later batch still lays next to.
        for (WorldChunkIO.EncodedChunk chunk : encoded) {
            long pos = Mc.pack(chunk.pos());
            // The final is read from the grid chunk, which is still alive at this point.
            if (seams.hasUnhandledNeighbor(pos, plan)) seams.keepFinal(pos, chunk(grid, pos));
        }
        if (early) {
            saveFile.markEarly(area);
        } else {
            saveFile.markDone(area);
        }
        saveFile.clearAutoResumes();
        // The region save in the caller comes first, so every chunk the record names has already
        // been written.
        saveFile.save();
        // generated and done both grow by the area chunks only.
        generated.addAndGet(area.size());
        done.addAndGet(area.size());
        PregenApiImpl.fireChunksSaved(level, area);
        progress(true);
    }

    /** Merges what features placed in already saved chunks into their stored copies; gives those chunks. */
    private LongSet writeBack(Map<Long, List<SeamWrites.Write>> halo, LongSet held) throws IOException {
        List<WorldChunkIO.EncodedChunk> changed = new ArrayList<>();
        LongSet rewritten = new LongOpenHashSet();
        // route sorts the halo writes by chunk; the predicate lets every chunk through.
        for (Map.Entry<Long, List<SeamWrites.Write>> writes : seams.route(halo, plan, pos -> true).entrySet()) {
            // Held chunks are never changed on disk here.
            if (held.contains((long) writes.getKey())) continue;
            CompoundTag stored = await(io.load(writes.getKey())).orElse(null);
            // A chunk that is not stored drops its writes; when applyToSaved returns false nothing
            // changed and nothing is rewritten.
            if (stored != null && SeamWrites.applyToSaved(stored, writes.getValue())) {
                changed.add(new WorldChunkIO.EncodedChunk(Mc.unpack(writes.getKey()), WorldChunkIO.encode(stored)));
                rewritten.add((long) writes.getKey());
            }
        }
        // All changed chunks go in one save, which gets an empty list when none changed.
        io.save(changed);
        return rewritten;
    }

    /** The stored blocks of the rewritten chunks' neighbours, so the light the grid makes them is whole. */
    private Map<Long, SeamWrites.Final> lightRing(LongSet rewritten, LongSet make, Map<Long, SeamWrites.Final> adopt) {
        Map<Long, SeamWrites.Final> ring = new HashMap<>();
        // Looks at each rewritten chunk's 3 by 3 neighbourhood, the chunk itself included: one at
        // (5, 7) checks x 4 to 6 and z 6 to 8.
        for (long pos : rewritten)
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++) {
                    long near = Mc.pack(ChunkPos.getX(pos) + dx, ChunkPos.getZ(pos) + dz);
                    // Chunks the grid makes have their own blocks, and each position is looked up
                    // only once.
                    if (make.contains(near) || ring.containsKey(near)) continue;
                    SeamWrites.Final known = adopt.get(near);
                    // The disk is read only when adopt has no final; a position with neither is
                    // left out.
                    CompoundTag stored = known != null ? null : await(io.load(near)).orElse(null);
                    if (stored != null) known = finalFromStored(stored);
                    if (known != null) ring.put(near, known);
                }
        return ring;
    }

    /** Merges the light that reached stored neighbours into their stored copies, the brighter value winning;
     * rewritten chunks that were relit take their new light whole and are marked lit. */
    private void mergeLight(InMemoryChunkGrid grid, LongSet make, LongSet held, LongSet rewritten) throws IOException {
        // putAll runs after the outside light, so a relit chunk's light replaces the outside entry
        // for the same key.
        Map<Long, GridLight.ChunkLight> lights = new HashMap<>(grid.getOutsideLight());
        lights.putAll(grid.getRelit());
        // The engine's lowest light section index is passed on to putLight along with the light.
        int bottom = level.getChunkSource().getLightEngine().getMinLightSection();
        List<WorldChunkIO.EncodedChunk> changed = new ArrayList<>();
        for (Map.Entry<Long, GridLight.ChunkLight> light : lights.entrySet()) {
            // Made chunks are saved with their own light, and held chunks are never written here.
            if (make.contains((long) light.getKey()) || held.contains((long) light.getKey())) continue;
            CompoundTag stored = await(io.load(light.getKey())).orElse(null);
            // A chunk absent from disk gets no light.
            if (stored == null) continue;
            // relit needs both: features rewrote the chunk and the lighting stage relit it.
            boolean relit = rewritten.contains((long) light.getKey()) && grid.getRelit().containsKey(light.getKey());
            if (relit) stored.putBoolean("isLightOn", true);
            // The merge flag is false for relit chunks, so their new light replaces the stored
            // light. A relit chunk is saved even when putLight reports no change, to keep its
            // isLightOn mark.
            if (SeamWrites.putLight(stored, light.getValue().block(), light.getValue().sky(), bottom, !relit,
                    level.dimensionType().hasSkyLight()) || relit)
                changed.add(new WorldChunkIO.EncodedChunk(Mc.unpack(light.getKey()), WorldChunkIO.encode(stored)));
        }
        io.save(changed);
    }

    private void layer(InMemoryChunkGrid grid, ChunkLayer layer, ExecutorService pool, String name, long total) {
        // Checked before every stage, so a server stop ends a batch at a stage boundary.
        checkAborted();
        begin(name + ": " + layer.title, total);
        // Features and lighting run in phases; the other stages run as a single layer.
        if (layer == ChunkLayer.FEATURES || layer == ChunkLayer.LIGHTING) {
            grid.executePhased(layer, pool, this::tick);
        } else {
            grid.executeLayer(layer, pool, this::tick);
        }
    }

    private void begin(String name, long total) {
        stage = name;
        stageDone.set(0);
        stageTotal = total;
        // Not forced, so a stage change can take up to a second to show.
        progress(false);
    }

    private void tick() {
        // Called from worker threads, hence the atomic counter.
        stageDone.incrementAndGet();
        progress(false);
    }

    /** Updates the boss bar and tells the listeners, at most once a second unless forced. */
    private void progress(boolean force) {
        long now = System.nanoTime();
        // Throttles updates to at most one a second unless forced: ticks 0.3 s and 0.8 s after the
        // last update show nothing.
        if (!force && now - lastProgressNanos < TimeUnit.SECONDS.toNanos(1)) return;
        lastProgressNanos = now;
        // The boss bar takes a value from 0 to 1, so 42.5 % becomes 0.425.
        float fraction = (float) (getProgressPercent() / 100.0);
        Component title = Component.literal(String.format(Locale.ROOT, "Pregen %s: %.1f%%", getWorldName(),
                getProgressPercent()));
        // Boss bar changes go through the server thread. Every online player is added each time,
        // so players who join see the bar at the next update.
        level.getServer().execute(() -> {
            bossBar.setName(title);
            bossBar.setProgress(fraction);
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) bossBar.addPlayer(player);
        });
        // Listeners are called on the calling thread, which may be a worker or the driver.
        PregenApiImpl.fireProgress(this);
    }

    private void checkAborted() {
        if (aborted) throw new CancellationException("The server is stopping");
    }

    /** Waits for a future the server may have to run; a stopping server ends the wait. */
    private <T> T await(CompletableFuture<T> future) {
        // Polls in 100 ms steps. A future that needs the server thread never finishes once the
        // server stops, so each timeout checks isRunning.
        while (true) {
            try {
                return future.get(100, TimeUnit.MILLISECONDS);
            } catch (TimeoutException waiting) {
                if (!level.getServer().isRunning()) throw new CancellationException("The server is stopping");
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored before the wait turns into a cancellation.
                Thread.currentThread().interrupt();
                throw new CancellationException("Interrupted");
            } catch (ExecutionException failure) {
                // The cause is rethrown unchecked, so run's catch treats it as a failure.
                throw new IllegalStateException(failure.getCause());
            }
        }
    }

    private boolean inArea(long pos) {
        // Area means inside the plan's shape; tile and ring chunks outside it are not counted.
        return plan.containsChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos));
    }

    /** A stored chunk's blocks as they stand after features. */
    private SeamWrites.Final finalFromStored(CompoundTag stored) {
        // Always read as of FEATURES, whatever the run's depth.
        return SeamWrites.finalFromStored(stored, level.getMinSectionY(), level.getSectionsCount(), ChunkStatus.FEATURES);
    }

    private static ProtoChunk chunk(InMemoryChunkGrid grid, long pos) {
        return grid.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos));
    }

    /** The status this run brings area chunks to. */
    private ChunkStatus target() {
        // TERRAIN maps to CARVERS, the last stage that depth runs.
        return switch (depth) {
            case FULL -> ChunkStatus.FULL;
            case FEATURES -> ChunkStatus.FEATURES;
            case TERRAIN -> ChunkStatus.CARVERS;
        };
    }

    /** Biomes, noise and surface in one pass, unless another mod changed the generator or asks otherwise. */
    private boolean fusedTerrain() {
        return switch (config.terrainPipeline) {
            case FUSED -> true;
            case VANILLA -> false;
            // AUTO takes the fused path only for the exact NoiseBasedChunkGenerator class, not a
            // subclass, and only when WorldgenCompat allows it.
            case AUTO -> level.getChunkSource().getGenerator().getClass() == NoiseBasedChunkGenerator.class
                    && WorldgenCompat.fusedTerrainAllowed();
        };
    }

    boolean isRunning() {
        return running;
    }

    boolean isCompleted() {
        return completed;
    }

    boolean hasFailed() {
        return failed;
    }

    int getSizeBlocks() {
        return sizeBlocks;
    }

    ChunkBatchPlan.Shape getShape() {
        return plan.shape();
    }

    String getWorldName() {
        return Mc.id(level.dimension());
    }

    int getCenterX() {
        // For minBlockX -512 and size 1024, the centre is 0; an odd size drops the half block.
        return plan.minBlockX() + sizeBlocks / 2;
    }

    int getCenterZ() {
        return plan.minBlockZ() + sizeBlocks / 2;
    }

    long getTotalWorldChunks() {
        return plan.totalChunks();
    }

    long getCompletedChunksCount() {
        return done.get();
    }

    long getKeptChunksCount() {
        return kept.get();
    }

    double getProgressPercent() {
        // Math.max keeps a plan of zero chunks from dividing by zero, and the result is capped at
        // 100: 250 of 1000 gives 25.0.
        return Math.min(100.0, 100.0 * done.get() / Math.max(1, plan.totalChunks()));
    }

    double getChunksPerSecond() {
        long millis = getElapsedMillis();
        // Uses generated, so kept and recorded chunks don't raise the rate; the rate is 0 within
        // the first millisecond.
        return millis == 0 ? 0 : generated.get() * 1000.0 / millis;
    }

    long getElapsedMillis() {
        // While running, the clock reads now; afterwards endNanos freezes it.
        long end = running ? System.nanoTime() : endNanos;
        return TimeUnit.NANOSECONDS.toMillis(end - startNanos);
    }

    long getEstimatedRemainingMillis() {
        double rate = getChunksPerSecond();
        // -1 until a chunk has been generated: 600 chunks left at 20 per second gives 30000 ms.
        return rate <= 0 ? -1 : (long) ((plan.totalChunks() - done.get()) / rate * 1000);
    }

    String getCurrentStageName() {
        long total = stageTotal;
        // The count is shown only while running and only for a stage that has a total.
        return running && total > 0 ? stage + " (" + stageDone.get() + "/" + total + ")" : stage;
    }
}
