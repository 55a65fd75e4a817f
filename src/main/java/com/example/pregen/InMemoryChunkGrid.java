package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;
import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;
import com.example.pregen.terrain.BlockBits;
import com.example.pregen.terrain.FreshChunkBlending;
import com.example.pregen.terrain.SharedCorners;
import com.example.pregen.terrain.SharedSurfaceLevels;
import com.example.pregen.terrain.TerrainGenerationContext;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.ticks.SavedTick;

/**
 * Generates a padded block of chunks in memory as ProtoChunks, running Minecraft's own
 * status steps against neighborhoods backed by the grid's holders.
 */
public class InMemoryChunkGrid {
    /**
     * Neighborhood radius for biomes, noise, surface, carvers and terrain-region setup, and the
     * width of the ring that the terrain box adds around the core; getTerrainBoxChunks writes this
     * ring out as +2, one halo on each side.
     */
    static final int TERRAIN_HALO = 1;
    static final int STRUCTURE_REFERENCE_RANGE = 8;
    /**
     * Padding equals STRUCTURE_REFERENCE_RANGE plus TERRAIN_HALO. References run on every
     * terrain-box chunk with radius 8, and the box reaches one chunk past the core, so the
     * farthest chunk a reference step reads is core minimum minus 9, which is exactly the grid's
     * first column; with less padding, getNeighborhoodCache would throw for such a chunk.
     */
    static final int PADDING = 9;

    /** The grid being generated right now. */
    private static volatile InMemoryChunkGrid currentGrid;
    /** Grids alive in any world; lookups match on the level so one world never reads another's chunks. */
    private static final Set<InMemoryChunkGrid> activeGrids = ConcurrentHashMap.newKeySet();

    /** Set while a grid generation step runs on the current thread. */
    private static final ThreadLocal<Boolean> runningStep = new ThreadLocal<>();

    /** Set on a thread while it runs FEATURES (when darkFeatures is on). */
    private static final ThreadLocal<Boolean> placingFeatures = new ThreadLocal<>();

    /**
     * True only while placing() runs a FEATURES step on the current thread with darkFeatures on;
     * on any other thread, or after the step ends, it is false.
     */
    public static boolean placingFeatures() {
        return placingFeatures.get() != null;
    }

    /**
     * The thread-local is removed in finally, so a step that throws does not leave a reused pool
     * thread marked. Any status other than FEATURES, or darkFeatures being off, runs the step with
     * no mark at all.
     */
    private static <T> T placing(ChunkStatus status, Supplier<T> step) {
        if (status != ChunkStatus.FEATURES || !darkFeatures) return step.get();
        placingFeatures.set(Boolean.TRUE);
        try {
            return step.get();
        } finally {
            placingFeatures.remove();
        }
    }

    /** Whether feature placement is marked on its thread (see placingFeatures()). */
    static volatile boolean darkFeatures =
            Boolean.parseBoolean(System.getProperty("fastpregen.darkFeatures", "true"));

    public static InMemoryChunkGrid getCurrentGrid() {
        return currentGrid;
    }

    /**
     * Passing null clears only the current grid. A grid stays in activeGrids, and so stays visible
     * to the static lookups, until dispose removes it.
     */
    public static void setCurrentGrid(InMemoryChunkGrid grid) {
        currentGrid = grid;
        if (grid != null) activeGrids.add(grid);
    }

    /** The active grid in this level whose own holder backs the cache's center, or null. */
    public static InMemoryChunkGrid owning(Level level,
                                           StaticCache2D<GenerationChunkHolder> cache, ChunkPos center) {
        // A linear scan over every active grid. The level is compared by identity first, so a
        // cache from another world never reaches ownsRegionCache of this world's grids.
        for (InMemoryChunkGrid grid : activeGrids)
            if (grid.level == level && grid.ownsRegionCache(cache, center)) return grid;
        return null;
    }

    /** The grid's chunk for the server's light engine while the grid is lighting, or null to
     * leave it out: replaced chunks always come from the grid, others only when the server
     * holds none. */
    public static LightChunk chunkForLighting(Level level,
                                              int chunkX, int chunkZ, LightChunk held) {
        // The loop returns at the first grid that is lighting this level and covers the chunk in
        // its terrain, so later grids are never consulted for that position. A replaced chunk
        // always gets the grid's copy. Otherwise the grid's copy is used only when the caller
        // passed no held chunk and the position is not in lightHeld. For example, held null and
        // the position not in either set gives the grid chunk, while a non-null held chunk gives
        // null so the server's own chunk is used.
        for (InMemoryChunkGrid grid : activeGrids) {
            if (!grid.lighting || grid.level != level || !grid.isTerrain(chunkX, chunkZ)) continue;
            long pos = Mc.pack(chunkX, chunkZ);
            if (grid.lightReplaced.contains(pos))
                return grid.getChunk(chunkX, chunkZ);
            return (held == null && !grid.lightHeld.contains(pos))
                    ? grid.getChunk(chunkX, chunkZ) : null;
        }
        return null;
    }

    /** Pool worker with a small per-thread cache of which block shapes are full blocks. */
    public static final class WorkerThread extends Thread {
        /**
         * A 1024-slot direct-mapped cache keyed by shape identity. Each thread object has its own
         * arrays, and a colliding shape simply overwrites the slot.
         */
        private final VoxelShape[] fullShapeKeys = new VoxelShape[1024];
        private final boolean[] fullShapeValues = new boolean[1024];

        public WorkerThread(Runnable task, String name) {
            super(task, name);
        }

        public boolean isShapeFullBlock(VoxelShape shape) {
            // The mask keeps the 10 low bits of the identity hash, which works only because the
            // array length is a power of two.
            int i = System.identityHashCode(shape) & (fullShapeKeys.length - 1);
            if (fullShapeKeys[i] == shape) return fullShapeValues[i];
            // A shape counts as full when joining it with the unit block under NOT_SAME leaves
            // nothing, that is, no point is inside one and outside the other. Hits compare by
            // reference, so an equal but different shape object is computed again.
            boolean full = !Shapes.joinIsNotEmpty(Shapes.block(), shape, BooleanOp.NOT_SAME);
            fullShapeKeys[i] = shape;
            fullShapeValues[i] = full;
            return full;
        }
    }

    /** Which chunks belong to the area being generated. */
    @FunctionalInterface
    interface ChunkAreaFilter {
        boolean contains(int chunkX, int chunkZ);
    }

    /** A grid chunk at least at the given status, handed out only to pool workers or inside a
     * grid step; null otherwise. */
    public static ChunkAccess chunkForWorker(Level level,
                                             int chunkX, int chunkZ, ChunkStatus status) {
        // Threads that are neither a WorkerThread nor inside asGridStep always get null, so other
        // server threads never see in-progress grid chunks.
        if (!(Thread.currentThread() instanceof WorkerThread) && runningStep.get() == null)
            return null;
        for (InMemoryChunkGrid grid : activeGrids) {
            if (grid.level != level) continue;
            ProtoChunk chunk = grid.getChunk(chunkX, chunkZ);
            // A grid chunk below the requested status does not end the search; the loop goes on to
            // other grids of the same level and returns null if none qualifies.
            if (chunk != null && chunk.getPersistedStatus().isOrAfter(status)) return chunk;
        }
        return null;
    }

    /**
     * Accepts every chunk until setArea narrows it. Every chunk-selection check (core, dark,
     * features) goes through this filter.
     */
    private ChunkAreaFilter area = (chunkX, chunkZ) -> true;
    /**
     * Lazily filled by getCorePositions and reset to null by setArea, so the core list always
     * matches the current filter.
     */
    private long[] corePositions;
    /**
     * Chunks outside the area that still place features. Replaced wholesale by setRing and never
     * mutated here.
     */
    private LongSet ring = LongSets.EMPTY_SET;
    private boolean outsideUnlit;
    private LongSet litOutside = LongSets.EMPTY_SET;
    /**
     * Written by the lighting methods and read by encodeRing and getOutsideLight. It is volatile
     * because the write and the reads may happen on different threads.
     */
    private volatile Map<Long, GridLight.ChunkLight> outsideLight = Map.of();
    /**
     * relight, lightRing, lightRingDark and relightOutside are replaced, not mutated, by
     * setSeamRelight and addSeamRelight, so a set handed out earlier never changes under its
     * reader.
     */
    private LongSet relight = LongSets.EMPTY_SET;
    private Map<Long, SeamWrites.Final> lightRing = Map.of();
    private LongSet lightRingDark = LongSets.EMPTY_SET;
    private LongSet relightOutside = LongSets.EMPTY_SET;
    /**
     * Filled only by lightInParallel, and only when relight is not empty; each entry is a deep
     * copy made with copyOf.
     */
    private volatile Map<Long, GridLight.ChunkLight> relit = Map.of();

    /**
     * Bounds of the whole padded grid in chunk coordinates. Every array indexed by gx or gz is
     * relative to gridMinChunkX and gridMinChunkZ.
     */
    private final int gridMinChunkX;
    private final int gridMinChunkZ;
    private final int gridChunksX;
    private final int gridChunksZ;

    private final ServerLevel level;
    private final LevelHeightAccessor heights;
    private final ChunkGenerator generator;
    private final StructureTemplateManager templateManager;
    private final ThreadedLevelLightEngine lightEngine;
    private final WorldGenContext context;

    /**
     * When set, the terrain layer calls the noise generator's biome and fill routines directly,
     * instead of running BIOMES and NOISE as separate pyramid steps.
     */
    private final boolean fusedTerrain;
    private final boolean parallelSteps;
    /**
     * Starts equal to parallelSteps. setParallelFeatures can switch it off, but can switch it on
     * only when parallelSteps is true.
     */
    private boolean parallelFeatures;
    private final int coreMinChunkX;
    private final int coreMinChunkZ;
    private final int coreChunksX;
    private final int coreChunksZ;

    /**
     * Indexed [gx][gz]. Every cell is filled in the constructor and the array is set to null by
     * dispose, after which getChunk returns null everywhere.
     */
    private ProtoChunk[][] chunks;

    /** Lighting state, read on the server's lighting thread: which chunks the server holds
     * itself, and which of those the grid's chunk replaces. */
    private volatile boolean lighting;
    /**
     * Set before the first lighting step and never cleared, so dispose releases light data
     * whenever lighting ever started, even if it failed.
     */
    private volatile boolean lightStarted;
    private volatile LongSet lightHeld = LongSets.EMPTY_SET;
    private volatile LongSet lightReplaced = LongSets.EMPTY_SET;
    /**
     * Parallel to chunks: holders[gx][gz] wraps chunks[gx][gz]. dispose sets it to null, after
     * which holderOrFallback hands out fallback holders.
     */
    private GridHolder[][] holders;
    /**
     * Positions outside the grid get one empty ProtoChunk each, created on first request and
     * marked FULL. Concurrent maps let several workers ask for the same position safely.
     */
    private final Map<Long, ProtoChunk> fallbackChunks = new ConcurrentHashMap<>();
    private final Map<Long, GridHolder> fallbackHolders = new ConcurrentHashMap<>();
    /**
     * LongAdder counters, because many pool workers add to them at once; they are only summed for
     * diagnostics.
     */
    private final LongAdder skippedBlendingScans = new LongAdder();
    private final LongAdder terrainSetupNanos = new LongAdder();
    private final LongAdder biomeNanos = new LongAdder();
    private final LongAdder noiseNanos = new LongAdder();
    private SharedSurfaceLevels surfaceLevels;
    private final LongAdder surfaceNanos = new LongAdder();
    private final LongAdder terrainChunks = new LongAdder();
    private final LongAdder encodeNanos = new LongAdder();
    private final LongAdder encodedChunks = new LongAdder();
    private final LongAdder spawnedEntities = new LongAdder();

    public ServerLevel getLevel() {
        return level;
    }

    public boolean isInsideGrid(int chunkX, int chunkZ) {
        int gx = chunkX - gridMinChunkX;
        int gz = chunkZ - gridMinChunkZ;
        return gx >= 0 && gx < gridChunksX && gz >= 0 && gz < gridChunksZ;
    }

    /**
     * A holder pinned to one ProtoChunk, with ticket and queue level 0 and save dependencies
     * ignored. The chunk is visible only once its persisted status reaches the requested one,
     * which is why chunks outside the terrain box get their status raised after structure starts.
     */
    static final class GridHolder extends GenerationChunkHolder {
        private final InMemoryChunkGrid grid;
        private final ProtoChunk chunk;

        GridHolder(InMemoryChunkGrid grid, ProtoChunk chunk) {
            super(chunk.getPos());
            this.grid = grid;
            this.chunk = chunk;
        }

        public int getTicketLevel() {
            return 0;
        }

        public int getQueueLevel() {
            return 0;
        }

        protected void addSaveDependency(CompletableFuture<?> saveFuture) {
        }

        public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
            // Returns null, not a lower-status chunk, when the chunk is behind, so status steps
            // see an unavailable neighbor instead of a half-built one.
            return chunk.getPersistedStatus().isOrAfter(status) ? chunk : null;
        }

        public ChunkAccess getChunkIfPresent(ChunkStatus status) {
            return getChunkIfPresentUnchecked(status);
        }

        @Override
        public ChunkAccess getLatestChunk() {
            return chunk;
        }

        public ChunkStatus getPersistedStatus() {
            return chunk.getPersistedStatus();
        }
    }

    /** Whether a neighborhood cache is centered on one of this grid's own holders. */
    public boolean ownsRegionCache(StaticCache2D<GenerationChunkHolder> cache, ChunkPos center) {
        // False after dispose, because chunks is null then. It also needs the holder at the center
        // to belong to this grid, so a holder from another grid at the same position does not
        // match.
        return chunks != null
                && cache.contains(Mc.x(center), Mc.z(center))
                && cache.get(Mc.x(center), Mc.z(center)) instanceof GridHolder holder
                && holder.grid == this;
    }

    /** Whether the blending scan of saved neighbors can be skipped for a grid-owned region. */
    public boolean canSkipBlendingScan(StaticCache2D<GenerationChunkHolder> cache, ChunkPos center, int radius) {
        // Gathers the latest chunk of every holder in the cache. The lookup passed to
        // FreshChunkBlending prefers grid chunks and falls back only to fallback chunks that
        // already exist, without creating new ones. Each skip is counted for
        // getTerrainDiagnostics.
        if (!ownsRegionCache(cache, center)) return false;
        List<ChunkAccess> regionCache = new ArrayList<>();
        cache.forEach(holder -> regionCache.add(holder.getLatestChunk()));
        boolean fresh = FreshChunkBlending.canSkip(regionCache, center, radius,
                (x, z) -> { ChunkAccess chunk = getChunk(x, z); return chunk != null ? chunk : fallbackChunks.get(Mc.pack(x, z)); });
        if (fresh) skippedBlendingScans.increment();
        return fresh;
    }

    /** Per-chunk worker time of the terrain stage and the number of skipped blending scans. */
    public String getTerrainDiagnostics() {
        // terrainChunks grows only on the fused and chained terrain paths, so a count of zero
        // means the per-status path ran. Times are nanosecond totals divided by count times one
        // million; for example, 4,000,000,000 ns of noise over 200 chunks gives 20.00 ms.
        long count = terrainChunks.sum();
        if (count == 0) return "Stage 2 used Minecraft's per-status pipeline | Skipped disk blending queries: " + skippedBlendingScans.sum();
        double divisor = count * 1_000_000D;
        return String.format(Locale.ROOT,
                "Stage 2 worker time/chunk: setup=%.2fms, biomes=%.2fms, noise=%.2fms, surface=%.2fms | Skipped disk blending queries: %d",
                terrainSetupNanos.sum() / divisor, biomeNanos.sum() / divisor,
                noiseNanos.sum() / divisor, surfaceNanos.sum() / divisor, skippedBlendingScans.sum());
    }

    public GenerationChunkHolder holderOrFallback(int worldChunkX, int worldChunkZ) {
        // The holders field is read once into a local, so the null check and the indexing use the
        // same array even if dispose runs meanwhile.
        GridHolder[][] all = holders;
        int gx = worldChunkX - gridMinChunkX;
        int gz = worldChunkZ - gridMinChunkZ;
        if (all != null && gx >= 0 && gx < gridChunksX && gz >= 0 && gz < gridChunksZ)
            return all[gx][gz];
        // The cast holds because getChunkOrFallback returns either a grid ProtoChunk or a fallback
        // ProtoChunk. After dispose, every position, even one inside the grid's bounds, lands here
        // and gets a new fallback.
        return fallbackHolders.computeIfAbsent(Mc.pack(worldChunkX, worldChunkZ),
                k -> new GridHolder(this, (ProtoChunk) getChunkOrFallback(worldChunkX, worldChunkZ)));
    }

    public ChunkAccess getChunkOrFallback(int worldChunkX, int worldChunkZ) {
        // Creation happens inside computeIfAbsent, so concurrent callers for one position share a
        // single fallback chunk. It is marked FULL so any status check on it passes.
        ProtoChunk c = getChunk(worldChunkX, worldChunkZ);
        if (c != null) return c;
        long key = Mc.pack(worldChunkX, worldChunkZ);
        return fallbackChunks.computeIfAbsent(key, k -> {
            ProtoChunk fallback = Mc.newProtoChunk(level, new ChunkPos(worldChunkX, worldChunkZ), heights);
            fallback.setPersistedStatus(ChunkStatus.FULL);
            return fallback;
        });
    }

    public InMemoryChunkGrid(
            ServerLevel level,
            int minBlockX,
            int minBlockZ,
            int coreChunksX,
            int coreChunksZ,
            boolean fusedTerrain,
            boolean parallelSteps
    ) {
        this.level = level;
        // A height accessor built from the level's minimum Y and height, shared by every chunk the
        // grid creates, fallback chunks included.
        this.heights = LevelHeightAccessor.create(level.getMinY(), level.getHeight());
        this.generator = level.getChunkSource().getGenerator();
        this.templateManager = level.getStructureManager();
        this.lightEngine = level.getChunkSource().getLightEngine();
        // Status steps get this context instead of the server chunk map's own. The fifth argument
        // is null and the last callback ignores the position it receives.
        this.context = new WorldGenContext(
                level,
                generator,
                templateManager,
                lightEngine,
                null,
                pos -> {
                }
        );
        this.fusedTerrain = fusedTerrain;
        this.parallelSteps = parallelSteps;
        this.parallelFeatures = parallelSteps;

        // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1, not 0; likewise
        // block -16 maps to -1 and block -17 to -2.
        this.coreMinChunkX = Math.floorDiv(minBlockX, 16);
        this.coreMinChunkZ = Math.floorDiv(minBlockZ, 16);
        this.coreChunksX = coreChunksX;
        this.coreChunksZ = coreChunksZ;

        // Pad the core on every side so structure references and features find their
        // neighbors inside the grid.
        this.gridMinChunkX = coreMinChunkX - PADDING;
        this.gridMinChunkZ = coreMinChunkZ - PADDING;
        // For example, a 10x10 core gives a 28x28 grid of 784 chunks, spanning core minimum minus
        // 9 to core maximum plus 9.
        this.gridChunksX = this.coreChunksX + 2 * PADDING;
        this.gridChunksZ = this.coreChunksZ + 2 * PADDING;

        // Every chunk and holder is allocated up front, so getChunk never returns null inside the
        // bounds until dispose runs.
        this.chunks = new ProtoChunk[gridChunksX][gridChunksZ];
        this.holders = new GridHolder[gridChunksX][gridChunksZ];
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                int worldChunkX = gridMinChunkX + gx;
                int worldChunkZ = gridMinChunkZ + gz;
                chunks[gx][gz] = Mc.newProtoChunk(level, new ChunkPos(worldChunkX, worldChunkZ), heights);
                holders[gx][gz] = new GridHolder(this, chunks[gx][gz]);
            }
        }
    }

    public ProtoChunk getChunk(int worldChunkX, int worldChunkZ) {
        int gx = worldChunkX - gridMinChunkX;
        int gz = worldChunkZ - gridMinChunkZ;
        // Null both outside the padded bounds and after dispose; callers that index the result
        // directly rely on staying inside the grid.
        if (gx < 0 || gx >= gridChunksX || gz < 0 || gz >= gridChunksZ || chunks == null) return null;
        return chunks[gx][gz];
    }

    /**
     * Any position outside the grid, or any call after dispose, throws IllegalStateException
     * instead of falling back, so status steps never quietly read a fallback chunk through this
     * cache.
     */
    public StaticCache2D<GenerationChunkHolder> getNeighborhoodCache(int worldChunkX, int worldChunkZ, int radius) {
        return StaticCache2D.create(
                worldChunkX,
                worldChunkZ,
                radius,
                (cx, cz) -> {
                    int gx = cx - gridMinChunkX;
                    int gz = cz - gridMinChunkZ;
                    if (holders == null || gx < 0 || gx >= gridChunksX || gz < 0 || gz >= gridChunksZ) {
                        throw new IllegalStateException(String.format(
                                "Missing neighbor chunk at [%d, %d] in grid cache", cx, cz));
                    }
                    return holders[gx][gz];
                }
        );
    }

    /**
     * The step is applied on the calling thread and its future is returned as is. Wrapping it in
     * asGridStep lets chunkForWorker hand out grid chunks during the step, and placing adds the
     * feature mark for FEATURES.
     */
    private CompletableFuture<ChunkAccess> generate(ChunkStatus status, ChunkAccess chunk, int radius) {
        ChunkPos pos = chunk.getPos();
        return asGridStep(() -> placing(status, () -> ChunkPyramid.GENERATION_PYRAMID.getStepTo(status)
                .apply(context, getNeighborhoodCache(Mc.x(pos), Mc.z(pos), radius), chunk)));
    }

    private static <T> T asGridStep(Supplier<T> step) {
        // Only the outermost call sets and clears the flag. A nested generate, such as SURFACE run
        // inside a worker's noise step, therefore does not clear the mark its caller still relies
        // on.
        boolean outermost = runningStep.get() == null;
        if (outermost) runningStep.set(Boolean.TRUE);
        try {
            return step.get();
        } finally {
            if (outermost) runningStep.remove();
        }
    }

    public int getGridTotalChunks() {
        return gridChunksX * gridChunksZ;
    }

    /** Chunks in the core plus its one-chunk terrain halo. */
    public int getTerrainBoxChunks() {
        // For example, a 10x10 core gives 12x12 = 144 chunks.
        return (coreChunksX + 2) * (coreChunksZ + 2);
    }

    /** Chunks the terrain stage covers: the needed set when terrain runs only where needed. */
    public int getTerrainStageChunks() {
        // needed is volatile and read once, so the null check and the size call use the same set.
        LongSet used = needed;
        return used == null ? getTerrainBoxChunks() : used.size();
    }

    public int getCarverStageChunks() {
        LongSet used = needed;
        // Chunks expected from their saved version get biomes in the chained head but no carvers,
        // so they are left out. For example, 150 needed chunks with 20 expected saved gives 130
        // carver chunks.
        return used == null ? getTerrainBoxChunks() : used.size() - savedExpected;
    }

    /** What terrain-where-needed left out, for the layer line: empty when it changed nothing. */
    public String getTerrainNeedDiagnostics() {
        LongSet used = needed;
        // Because && binds tighter than ||, the empty result covers two cases: no needed set at
        // all, or a needed set as big as the whole box with nothing expected from saved chunks.
        if (used == null || used.size() == getTerrainBoxChunks() && savedExpected == 0) return "";
        return String.format(Locale.ROOT, "Terrain where needed: %d of %d chunks, %d more from saved chunks%s",
                used.size() - savedExpected, getTerrainBoxChunks(), savedExpected,
                terrainMadeLate == 0 ? "" : " (" + terrainMadeLate + " made after all)");
    }

    public int getStructureStageChunks() {
        // Structure starts run on every grid chunk and references on every terrain-box chunk,
        // which matches the number of progress callbacks the STRUCTURES layer fires.
        return getGridTotalChunks() + getTerrainBoxChunks();
    }

    public int getCoreTotalChunks() {
        long[] positions = corePositions;
        // Uses the cached array when there is one, which avoids the clone that getCorePositions
        // makes.
        return positions != null ? positions.length : getCorePositions().length;
    }

    /** Restricts the core to the chunks the filter accepts. */
    void setArea(ChunkAreaFilter filter) {
        this.area = filter;
        // Clearing the cache makes the next getCorePositions rebuild the core list from the new
        // filter.
        this.corePositions = null;
    }

    /** Chunks beyond the area that still get features placed. */
    void setRing(LongSet chunks) {
        this.ring = chunks;
    }

    public long[] getRingPositions() {
        return ring.toLongArray();
    }

    /** The core positions plus the ring. */
    private long[] getFeaturePositions() {
        // Core positions come first, then ring positions in the set's iteration order. With an
        // empty ring the core array is returned as is; it is already a clone.
        long[] core = getCorePositions();
        if (ring.isEmpty()) return core;
        long[] all = Arrays.copyOf(core, core.length + ring.size());
        int index = core.length;
        for (long pos : ring) all[index++] = pos;
        return all;
    }

    /** Chunks feature placement runs on: the core plus the ring. */
    public int getFeatureStageChunks() {
        return getCoreTotalChunks() + ring.size();
    }

    /** Whether this grid places features in the chunk: in the area or in the ring. */
    private boolean placesFeatures(int chunkX, int chunkZ) {
        // A chunk qualifies through either the area filter or the ring set.
        return area.contains(chunkX, chunkZ) || ring.contains(Mc.pack(chunkX, chunkZ));
    }

    /** Leaves chunks outside the area unlit, except those in litOutside. */
    void setOutsideUnlit(LongSet litOutside) {
        this.outsideUnlit = true;
        this.litOutside = litOutside;
    }

    /** Whether a chunk outside the area stays unlit. */
    private boolean dark(int chunkX, int chunkZ) {
        // Only after setOutsideUnlit has run; before that, every chunk counts as lit.
        return outsideUnlit && !area.contains(chunkX, chunkZ)
                && !litOutside.contains(Mc.pack(chunkX, chunkZ));
    }

    /** Chunks to relight, merged blocks of the light ring and which of those stay dark. */
    void setSeamRelight(LongSet relight, Map<Long, SeamWrites.Final> ring, LongSet dark) {
        this.relight = relight;
        this.lightRing = ring;
        this.lightRingDark = dark;
    }

    /** Merges more seam relighting into what is already set. */
    void addSeamRelight(LongSet inGrid, Map<Long, SeamWrites.Final> targets,
                        Map<Long, SeamWrites.Final> ring, LongSet dark) {
        // New collections are built and the fields then swapped, never mutated in place. Keys in
        // targets count both as relit and as outside chunks. Because putAll goes ring then
        // targets, the blocks in targets win where both carry the same chunk.
        LongOpenHashSet all = new LongOpenHashSet(relight);
        all.addAll(inGrid);
        all.addAll(targets.keySet());
        Map<Long, SeamWrites.Final> blocks = new HashMap<>(lightRing);
        blocks.putAll(ring);
        blocks.putAll(targets);
        LongOpenHashSet darkNow = new LongOpenHashSet(lightRingDark);
        darkNow.addAll(dark);
        LongOpenHashSet outside = new LongOpenHashSet(relightOutside);
        outside.addAll(targets.keySet());
        this.relight = all;
        this.lightRing = blocks;
        this.lightRingDark = darkNow;
        this.relightOutside = outside;
    }

    /** Whether merged light-ring blocks are known for this chunk. */
    boolean hasLightBlocks(long packed) {
        return lightRing.containsKey(packed);
    }

    /** Whether this chunk's light is recomputed here. */
    boolean isRelit(long packed) {
        return relight.contains(packed);
    }

    /** Copies of the light computed for the relit chunks. */
    Map<Long, GridLight.ChunkLight> getRelit() {
        return relit;
    }

    /** Deep copy of a chunk's light layers. */
    private static GridLight.ChunkLight copyOf(GridLight.ChunkLight light) {
        // Null sections stay null and the others are copied, so changes the light engine makes
        // later to the original layers do not reach the copy.
        DataLayer[] block = new DataLayer[light.block().length];
        DataLayer[] sky = new DataLayer[light.sky().length];
        for (int i = 0; i < block.length; i++) {
            block[i] = light.block()[i] == null ? null : light.block()[i].copy();
            sky[i] = light.sky()[i] == null ? null : light.sky()[i].copy();
        }
        return new GridLight.ChunkLight(light.chunk(), block, sky);
    }

    /** Light reached in the kept chunks outside the area. */
    Map<Long, GridLight.ChunkLight> getOutsideLight() {
        return outsideLight;
    }

    public long[] getCorePositions() {
        // Builds the list x-outer, z-inner, keeping only positions the area accepts. Two threads
        // may build it at once; both get the same contents. A clone is returned so callers cannot
        // change the cache.
        long[] positions = corePositions;
        if (positions == null) {
            LongArrayList inArea = new LongArrayList(coreChunksX * coreChunksZ);
            for (int cx = coreMinChunkX; cx < coreMinChunkX + coreChunksX; cx++)
                for (int cz = coreMinChunkZ; cz < coreMinChunkZ + coreChunksZ; cz++)
                    if (area.contains(cx, cz)) inArea.add(Mc.pack(cx, cz));
            positions = inArea.toLongArray();
            corePositions = positions;
        }
        return positions.clone();
    }

    public void setParallelFeatures(boolean parallel) {
        // Cannot switch parallel features on when the grid was built without parallel steps.
        this.parallelFeatures = parallel && this.parallelSteps;
    }

    private CompletableFuture<?> generateOnPool(
            ChunkStatus status,
            ExecutorService workerPool,
            ChunkAccess chunk,
            int radius
    ) {
        return generateOnPool(status, workerPool, chunk, radius, parallelSteps);
    }

    private CompletableFuture<?> generateOnPool(
            ChunkStatus status,
            ExecutorService workerPool,
            ChunkAccess chunk,
            int radius,
            boolean parallel
    ) {
        // Without parallelism the step is applied right away on the caller's thread. Otherwise
        // generate runs on a pool thread and thenCompose flattens the future it returns, so the
        // result completes only when the step itself does.
        if (!parallel) {
            return generate(status, chunk, radius);
        }
        return CompletableFuture.supplyAsync(() -> generate(status, chunk, radius), workerPool)
                .thenCompose(future -> future);
    }

    /** Whether structures, terrain and carvers run as one chained graph per chunk instead of
     * whole tiers. */
    static volatile boolean pipelinedHead =
            Boolean.parseBoolean(System.getProperty("fastpregen.pipelinedHead", "true"));
    /** Side of the square chunk groups whose structure starts references wait on. */
    private static final int START_GROUP = 8;
    /**
     * Null until STRUCTURES takes the chained path, and cleared by dispose. The TERRAIN_PIPELINE
     * and CARVERS layers check it to decide between waiting on the graph and running tiers.
     */
    private Head head;

    /** The chained structure/terrain/carver graph of one batch. Every step checks the cancel
     * flag, so a dropped batch fails its pending steps instead of running them. */
    private final class Head {
        /**
         * structures holds start and reference steps, terrain holds noise-and-surface steps plus
         * the biome steps of chunks expected from saved versions, carvers holds carver steps, and
         * all holds every step created, so cancelHead can wait on each of them.
         */
        final List<CompletableFuture<?>> structures = new ArrayList<>();
        final List<CompletableFuture<?>> terrain = new ArrayList<>();
        final List<CompletableFuture<?>> carvers = new ArrayList<>();
        final List<CompletableFuture<?>> all = new ArrayList<>();
        final ExecutorService pool;
        final NoiseBasedChunkGeneratorInvoker invoker;
        final RandomState randomState;
        final StructureManager structureManager;
        final NoiseSettings noiseSettings;
        /**
         * Memo tables by grid index; null means the step for that chunk has not been scheduled
         * yet. biomes, shaped and carved return the stored future instead of scheduling twice.
         */
        final CompletableFuture<?>[][] starts = new CompletableFuture[gridChunksX][gridChunksZ];
        final CompletableFuture<?>[][] references = new CompletableFuture[gridChunksX][gridChunksZ];
        final CompletableFuture<?>[][] biomes = new CompletableFuture[gridChunksX][gridChunksZ];
        final CompletableFuture<?>[][] shaped = new CompletableFuture[gridChunksX][gridChunksZ];
        final CompletableFuture<?>[][] carved = new CompletableFuture[gridChunksX][gridChunksZ];
        final TerrainRegion[][] regions = new TerrainRegion[gridChunksX][gridChunksZ];
        /**
         * Volatile because worker threads read it when a step starts, while the caller thread sets
         * it.
         */
        volatile boolean cancelled;
        /**
         * Set by startHead after SharedCorners.open, and cleared in closeCorners so the close
         * happens once.
         */
        boolean cornersOpen;

        Head(ExecutorService pool, NoiseBasedChunkGenerator noiseGen) {
            this.pool = pool;
            this.invoker = (NoiseBasedChunkGeneratorInvoker) noiseGen;
            this.randomState = level.getChunkSource().randomState();
            this.structureManager = level.structureManager();
            this.noiseSettings = noiseGen.generatorSettings().value().noiseSettings();
        }

        /** Adds one step, after the given one or on its own; it fails once the graph is cancelled. */
        CompletableFuture<?> step(ExecutorService pool, CompletableFuture<?> after, Runnable body) {
            // The flag is checked when the step starts, not when it is scheduled, so steps already
            // queued when the graph is cancelled fail with CancellationException. When the
            // predecessor failed, thenRunAsync never runs the body and the failure passes on down
            // the chain.
            Runnable guarded = () -> {
                if (cancelled) throw new CancellationException("The batch was dropped");
                body.run();
            };
            CompletableFuture<?> future = after == null
                    ? CompletableFuture.runAsync(guarded, pool)
                    : after.thenRunAsync(guarded, pool);
            all.add(future);
            return future;
        }

        /** Biomes of one chunk, after its structure references, or after its starts where no
         * references run. */
        CompletableFuture<?> biomes(int x, int z) {
            // Memoized per chunk. It waits on the chunk's references where they were scheduled
            // (terrain-box chunks), otherwise on its starts (chunks in the ring just outside the
            // box).
            int gx = x - gridMinChunkX, gz = z - gridMinChunkZ;
            if (biomes[gx][gz] != null) return biomes[gx][gz];
            var chunk = chunks[gx][gz];
            var ready = references[gx][gz] != null ? references[gx][gz] : starts[gx][gz];
            return biomes[gx][gz] = step(pool, ready, () -> {
                try (var ignored = TerrainGenerationContext.enter()) {
                    long partStart = System.nanoTime();
                    // The WorldGenRegion spans the 3x3 around the chunk. Its blender and structure
                    // manager are kept in regions so the later noise step of the same chunk reuses
                    // them instead of building another region.
                    var region = new WorldGenRegion(level,
                            getNeighborhoodCache(x, z, TERRAIN_HALO),
                            ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.BIOMES),
                            chunk);
                    var terrain = new TerrainRegion(Blender.of(region),
                            structureManager.forWorldGenRegion(region));
                    regions[gx][gz] = terrain;
                    terrainSetupNanos.add(System.nanoTime() - partStart);
                    partStart = System.nanoTime();
                    invoker.callDoCreateBiomes(terrain.blender(), randomState,
                            terrain.structureManager(), chunk);
                    chunk.setPersistedStatus(ChunkStatus.BIOMES);
                    biomeNanos.add(System.nanoTime() - partStart);
                }
            });
        }

        /** Noise and surface of one chunk, once the biomes of its 3×3 are done. */
        CompletableFuture<?> shaped(int x, int z) {
            // Memoized. Calling biomes for all nine neighbors also schedules any biome step not
            // yet created, so a chunk asked for late still gets its full 3x3 of biomes first.
            int gx = x - gridMinChunkX, gz = z - gridMinChunkZ;
            if (shaped[gx][gz] != null) return shaped[gx][gz];
            var chunk = chunks[gx][gz];
            List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
                neighbors.add(biomes(x + dx, z + dz));
            var step = step(pool, CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0])), () -> {
                try (var ignored = TerrainGenerationContext.enter()) {
                    // Written by this chunk's own biome step, which is one of the nine futures
                    // awaited, so the completed future makes the write visible here.
                    var terrain = regions[gx][gz];
                    var clamped = noiseSettings.clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
                    // For example, a clamped range starting at Y -64 with height 384 and a cell
                    // height of 8 gives minCellY -8 and cellCountY 48.
                    int minCellY = Mth.floorDiv(clamped.minY(), clamped.getCellHeight());
                    int cellCountY = Mth.floorDiv(clamped.height(), clamped.getCellHeight());
                    long partStart = System.nanoTime();
                    invoker.callDoFill(terrain.blender(), terrain.structureManager(), randomState,
                            chunk, minCellY, cellCountY);
                    chunk.setPersistedStatus(ChunkStatus.NOISE);
                    noiseNanos.add(System.nanoTime() - partStart);
                    partStart = System.nanoTime();
                    // Surface runs inline on the same worker through the standard SURFACE step
                    // with a radius-1 neighborhood, and join waits for it before timing stops.
                    InMemoryChunkGrid.this.generate(ChunkStatus.SURFACE, chunk, TERRAIN_HALO).join();
                    surfaceNanos.add(System.nanoTime() - partStart);
                    terrainChunks.increment();
                }
            });
            terrain.add(step);
            shaped[gx][gz] = step;
            return step;
        }

        /** Carvers of one chunk, after its own noise and surface. */
        CompletableFuture<?> carved(int x, int z) {
            // Memoized; it runs after the chunk's own noise-and-surface step and schedules that
            // step too when it is missing.
            int gx = x - gridMinChunkX, gz = z - gridMinChunkZ;
            if (carved[gx][gz] != null) return carved[gx][gz];
            var chunk = chunks[gx][gz];
            var step = step(pool, shaped(x, z), () -> {
                InMemoryChunkGrid.this.generate(ChunkStatus.CARVERS, chunk, TERRAIN_HALO).join();
            });
            carvers.add(step);
            carved[gx][gz] = step;
            return step;
        }

        /**
         * Synchronized and guarded by cornersOpen, because both the TERRAIN_PIPELINE layer's
         * finally and cancelHead can call it; SharedCorners.close runs at most once per head.
         */
        synchronized void closeCorners() {
            if (cornersOpen) {
                cornersOpen = false;
                SharedCorners.close(randomState);
            }
        }
    }

    /** Whether the chained head can run: it needs the fused terrain path of a noise-based
     * generator; anything else falls back to tiers. */
    private boolean chained() {
        // Mirrors the condition executeLayer tests before building the head, so terrain limits are
        // set only when the head will use them.
        return pipelinedHead && parallelSteps && fusedTerrain
                && generator instanceof NoiseBasedChunkGenerator;
    }

    /** Whether terrain and carvers run only for the chunks features need. */
    static volatile boolean terrainWhereNeeded =
            Boolean.parseBoolean(System.getProperty("fastpregen.terrainWhereNeeded", "true"));

    /** The chunks terrain runs for, or null when it runs for the whole terrain box. */
    private volatile LongSet needed;
    /**
     * Positions needed for terrain but expected to come from a saved version. completeTerrain
     * clears it after one pass.
     */
    private LongSet expectSaved = LongSets.EMPTY_SET;
    /**
     * Positions whose blocks adoptSaved replaced. Terrain is never scheduled for these in
     * prepareFeatureInputs, and completeTerrain leaves them out.
     */
    private final LongSet adopted = new LongOpenHashSet();
    /**
     * Fixed when setTerrainNeed runs; it is not lowered when a chunk gets made late instead, which
     * terrainMadeLate counts on its own.
     */
    private int savedExpected;
    private int terrainMadeLate;
    /** Block states of halo chunks before features ran, to find what features changed there. */
    private Map<Long, PalettedContainer<BlockState>[]> haloSnapshot;

    /** Limits terrain to the generated chunks and their direct neighbors. */
    void setTerrainNeed(LongSet generate, LongPredicate savedLikely) {
        setTerrainNeed(generate, savedLikely, true);
    }

    /** As above; without neighbors, only the generated chunks themselves. */
    void setTerrainNeed(LongSet generate, LongPredicate savedLikely, boolean neighbors) {
        setTerrainNeed(generate, LongSets.EMPTY_SET, savedLikely, neighbors);
    }

    /** As above, also covering the finished chunks; needed chunks outside the generated set that
     * are likely saved are expected to come from their saved version. */
    void setTerrainNeed(LongSet generate, LongSet finished, LongPredicate savedLikely, boolean neighbors) {
        // This must run before STRUCTURES, since startHead reads expectSaved and, through
        // isTerrain, needed. On the tier path it does nothing, so needed stays null and terrain
        // covers the whole box.
        if (!terrainWhereNeeded || !chained()) return;
        int reach = neighbors ? 1 : 0;
        LongOpenHashSet used = new LongOpenHashSet(generate.size() * 2);
        LongOpenHashSet worked = new LongOpenHashSet(generate);
        worked.addAll(finished);
        // With neighbors on, each generated or finished chunk adds its 3x3 clipped to the terrain
        // box; for example, generating (0,0) in a box from -1 to 10 adds nine positions from
        // (-1,-1) to (1,1).
        for (long pos : worked) {
            int x = ChunkPos.getX(pos);
            int z = ChunkPos.getZ(pos);
            for (int dz = -reach; dz <= reach; dz++)
                for (int dx = -reach; dx <= reach; dx++)
                    if (inTerrainBox(x + dx, z + dz))
                        used.add(Mc.pack(x + dx, z + dz));
        }
        LongOpenHashSet saved = new LongOpenHashSet();
        // Only needed chunks outside the generate set can be expected from saved data, and only
        // when savedLikely accepts them; finished chunks themselves may end up here.
        for (long pos : used)
            if (!generate.contains(pos) && savedLikely.test(pos)) saved.add(pos);
        expectSaved = saved;
        savedExpected = saved.size();
        needed = used;
    }

    /** Generates the terrain of chunks expected to be saved that were not adopted after all. */
    public void completeTerrain(ExecutorService workerPool) {
        // The field is cleared before any scheduling, so a second call returns at once. carved
        // pulls in the noise and biome steps too, and being memoized it reuses steps that already
        // exist.
        Head head = this.head;
        LongSet expected = expectSaved;
        if (head == null || expected.isEmpty()) return;
        expectSaved = LongSets.EMPTY_SET;
        List<CompletableFuture<?>> late = new ArrayList<>();
        for (long pos : expected)
            if (!adopted.contains(pos))
                late.add(head.carved(ChunkPos.getX(pos), ChunkPos.getZ(pos)));
        if (late.isEmpty()) return;
        terrainMadeLate += late.size();
        // A failure among these late steps cancels the whole head through awaitHead.
        awaitHead(late, null);
    }

    /** Makes sure every feature chunk has carved terrain around it: feature chunks without
     * terrain are skipped, missing neighbors of the others are carved now. */
    private void prepareFeatureInputs(ExecutorService workerPool) {
        // Does nothing on the tier path or without a needed set. It first completes the terrain of
        // expected saved chunks that were not adopted, then walks the core and ring.
        Head head = this.head;
        LongSet used = needed;
        if (head == null || used == null) return;
        completeTerrain(workerPool);
        LongOpenHashSet skip = null;
        List<CompletableFuture<?>> late = new ArrayList<>();
        for (long packed : getFeaturePositions()) {
            if (featureSkip.contains(packed)) continue;
            // A feature chunk with no terrain gets added to a copy of featureSkip, which is
            // swapped in at the end, so the set already handed out is never changed.
            if (!used.contains(packed)) {
                if (skip == null) skip = new LongOpenHashSet(featureSkip);
                skip.add(packed);
                continue;
            }
            int cx = ChunkPos.getX(packed);
            int cz = ChunkPos.getZ(packed);
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = cx + dx;
                    int nz = cz + dz;
                    // Adopted neighbors already sit at FEATURES from their saved version, and
                    // neighbors with a carver step already scheduled are waiting on it elsewhere,
                    // so only missing neighbors inside the box are carved here.
                    if (!inTerrainBox(nx, nz) || adopted.contains(Mc.pack(nx, nz))) continue;
                    if (head.carved[nx - gridMinChunkX][nz - gridMinChunkZ] != null) continue;
                    late.add(head.carved(nx, nz));
                }
        }
        if (skip != null) this.featureSkip = skip;
        if (late.isEmpty()) return;
        terrainMadeLate += late.size();
        awaitHead(late, null);
    }

    /** Builds the chained graph: structure starts everywhere, references once the start groups
     * in their reach are done, then biomes, noise, surface and carvers per chunk. */
    private Head startHead(ExecutorService workerPool, NoiseBasedChunkGenerator noiseGen) {
        // Opening SharedCorners and setting cornersOpen together makes closeCorners the single
        // matching close, whether it comes from the terrain layer or from a cancel.
        Head head = new Head(workerPool, noiseGen);
        int minX = terrainMinX(), maxX = terrainMaxX();
        int minZ = terrainMinZ(), maxZ = terrainMaxZ();
        SharedCorners.open(head.randomState);
        head.cornersOpen = true;
        CompletableFuture<?>[][] starts = head.starts;
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                var chunk = chunks[gx][gz];
                boolean terrainChunk = inTerrainBox(gridMinChunkX + gx, gridMinChunkZ + gz);
                starts[gx][gz] = head.step(workerPool, null, () -> {
                    generate(ChunkStatus.STRUCTURE_STARTS, chunk, 0).join();
                    // References never run outside the terrain box, so those chunks are raised to
                    // STRUCTURE_REFERENCES here. Without that, GridHolder would hide them from
                    // neighborhoods that ask for that status.
                    if (!terrainChunk && !chunk.getPersistedStatus().isOrAfter(ChunkStatus.STRUCTURE_REFERENCES))
                        chunk.setPersistedStatus(ChunkStatus.STRUCTURE_REFERENCES);
                });
                head.structures.add(starts[gx][gz]);
            }
        }
        // References wait on whole groups of starts rather than on every chunk in their reach.
        int groupsX = (gridChunksX + START_GROUP - 1) / START_GROUP;
        int groupsZ = (gridChunksZ + START_GROUP - 1) / START_GROUP;
        CompletableFuture<?>[][] groups = new CompletableFuture[groupsX][groupsZ];
        for (int bx = 0; bx < groupsX; bx++) {
            for (int bz = 0; bz < groupsZ; bz++) {
                List<CompletableFuture<?>> members = new ArrayList<>(START_GROUP * START_GROUP);
                for (int gx = bx * START_GROUP; gx < Math.min(gridChunksX, (bx + 1) * START_GROUP); gx++)
                    for (int gz = bz * START_GROUP; gz < Math.min(gridChunksZ, (bz + 1) * START_GROUP); gz++)
                        members.add(starts[gx][gz]);
                // Each group future completes once all starts in its square are done, so a
                // reference step waits on a few group futures instead of up to 289 separate
                // starts.
                groups[bx][bz] = CompletableFuture.allOf(members.toArray(new CompletableFuture[0]));
            }
        }
        CompletableFuture<?>[][] references = head.references;
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                int gx = cx - gridMinChunkX, gz = cz - gridMinChunkZ;
                List<CompletableFuture<?>> near = new ArrayList<>(9);
                // Terrain-box grid indices run from 8 to gridChunksX minus 9, so gx - 8 is never
                // negative and the divisions stay in range. For example, gx = 8 covers groups 0 to
                // 2, that is, grid columns 0 to 23, which include the needed 0 to 16.
                for (int bx = (gx - STRUCTURE_REFERENCE_RANGE) / START_GROUP;
                     bx <= (gx + STRUCTURE_REFERENCE_RANGE) / START_GROUP; bx++)
                    for (int bz = (gz - STRUCTURE_REFERENCE_RANGE) / START_GROUP;
                         bz <= (gz + STRUCTURE_REFERENCE_RANGE) / START_GROUP; bz++)
                        near.add(groups[bx][bz]);
                var chunk = chunks[gx][gz];
                references[gx][gz] = head.step(workerPool,
                        CompletableFuture.allOf(near.toArray(new CompletableFuture[0])),
                        () -> generate(ChunkStatus.STRUCTURE_REFERENCES, chunk, STRUCTURE_REFERENCE_RANGE).join());
                head.structures.add(references[gx][gz]);
            }
        }
        LongSet saved = expectSaved;
        // Biomes for terrain chunks and for chunks next to a terrain chunk generated here.
        for (int cz = minZ - 1; cz <= maxZ + 1; cz++) {
            for (int cx = minX - 1; cx <= maxX + 1; cx++) {
                boolean read = isTerrain(cx, cz);
                for (int dz = -1; dz <= 1 && !read; dz++)
                    for (int dx = -1; dx <= 1 && !read; dx++)
                        read = isTerrain(cx + dx, cz + dz) && !saved.contains(Mc.pack(cx + dx, cz + dz));
                if (read) head.biomes(cx, cz);
            }
        }
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                if (!isTerrain(cx, cz)) continue;
                // A chunk expected from its saved version gets only its biome step, counted as
                // terrain so the terrain layer waits on it. Every other terrain chunk gets the
                // full chain through carvers, which also puts its noise step into the terrain
                // list.
                if (saved.contains(Mc.pack(cx, cz))) head.terrain.add(head.biomes(cx, cz));
                else head.carved(cx, cz);
            }
        }
        return head;
    }

    /** Waits for the given steps; a failure cancels the rest of the graph. */
    private void awaitHead(List<CompletableFuture<?>> steps, Runnable onChunkDone) {
        // Progress callbacks hang off each step without being awaited, and they run only for steps
        // that succeed.
        if (onChunkDone != null)
            for (CompletableFuture<?> step : steps) step.thenRun(onChunkDone);
        try {
            CompletableFuture.allOf(steps.toArray(new CompletableFuture[0])).join();
        } catch (RuntimeException failure) {
            cancelHead();
            throw failure;
        }
    }

    /** Cancels the graph and waits until none of its steps runs anymore. */
    private void cancelHead() {
        // After setting the flag it waits for every step ever created, with failures swallowed
        // through handle, so when it returns no step of this head is still running; only then are
        // the corners closed.
        Head head = this.head;
        if (head == null) return;
        head.cancelled = true;
        try {
            CompletableFuture.allOf(head.all.toArray(new CompletableFuture[0])).handle((done, failure) -> null).join();
        } catch (RuntimeException ignored) {
        }
        head.closeCorners();
    }

    public void executeLayer(ChunkLayer layer, ExecutorService workerPool, Runnable onChunkDone) {
        if (layer == ChunkLayer.STRUCTURES) {
            // SharedSurfaceLevels is opened at most once per grid and only when WorldgenCompat
            // allows it; dispose closes it.
            if (surfaceLevels == null && WorldgenCompat.fastNoiseFillAllowed())
                surfaceLevels = SharedSurfaceLevels.open(level.getChunkSource().randomState());
            if (pipelinedHead && parallelSteps && fusedTerrain
                    && generator instanceof NoiseBasedChunkGenerator noiseGen) {
                head = startHead(workerPool, noiseGen);
                awaitHead(head.structures, onChunkDone);
                return;
            }
            // Tier path: every start finishes before any reference begins, then every reference
            // finishes before the statuses are raised.
            List<CompletableFuture<?>> futures = new ArrayList<>(gridChunksX * gridChunksZ);
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    var chunk = chunks[gx][gz];
                    var f = generateOnPool(ChunkStatus.STRUCTURE_STARTS, workerPool, chunk, 0);
                    if (onChunkDone != null) f = f.thenRun(onChunkDone);
                    futures.add(f);
                }
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            futures.clear();
            // References only for the terrain box; their reach stays inside the grid's padding.
            for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
                for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                    var f = generateOnPool(ChunkStatus.STRUCTURE_REFERENCES, workerPool, getChunk(cx, cz), STRUCTURE_REFERENCE_RANGE);
                    if (onChunkDone != null) f = f.thenRun(onChunkDone);
                    futures.add(f);
                }
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            // Raises every grid chunk that references did not reach, which are the chunks outside
            // the terrain box, so later neighborhood lookups through GridHolder find them.
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    if (!chunks[gx][gz].getPersistedStatus().isOrAfter(ChunkStatus.STRUCTURE_REFERENCES)) {
                        chunks[gx][gz].setPersistedStatus(ChunkStatus.STRUCTURE_REFERENCES);
                    }
                }
            }
            return;
        }

        // Everything below works on the terrain box: the core plus a one-chunk halo.
        int minX = terrainMinX(), maxX = terrainMaxX();
        int minZ = terrainMinZ(), maxZ = terrainMaxZ();
        // On the chained path the terrain layer only waits for work already in flight.
        // closeCorners runs in finally, so the corners close even when a step fails.
        if (head != null && layer == ChunkLayer.TERRAIN_PIPELINE) {
            try {
                awaitHead(head.terrain, onChunkDone);
            } finally {
                head.closeCorners();
            }
            return;
        }
        if (head != null && layer == ChunkLayer.CARVERS) {
            awaitHead(head.carvers, onChunkDone);
            return;
        }
        if (layer == ChunkLayer.TERRAIN_PIPELINE) {
            List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
            if (fusedTerrain && generator instanceof NoiseBasedChunkGenerator noiseGen) {
                var invoker = (NoiseBasedChunkGeneratorInvoker) noiseGen;
                var randomState = level.getChunkSource().randomState();
                var structureManager = level.structureManager();
                var noiseSettings = noiseGen.generatorSettings().value().noiseSettings();
                // Paired with the close in the finally after the wait, which also covers the
                // non-fused branch.
                SharedCorners.open(randomState);

                // Biomes for the box plus one ring, then noise and surface per chunk once its
                // 3x3 biomes are done.
                int sizeX = maxX - minX + 3;
                int sizeZ = maxZ - minZ + 3;
                var regions = new TerrainRegion[sizeX][sizeZ];
                var biomesDone = new CompletableFuture<?>[sizeX][sizeZ];
                for (int cz = minZ - 1; cz <= maxZ + 1; cz++) {
                    for (int cx = minX - 1; cx <= maxX + 1; cx++) {
                        int x = cx, z = cz;
                        var chunk = getChunk(x, z);
                        if (chunk == null) continue;
                        int ix = x - minX + 1, iz = z - minZ + 1;
                        biomesDone[ix][iz] = CompletableFuture.runAsync(() -> {
                            try (var ignored = TerrainGenerationContext.enter()) {
                                long partStart = System.nanoTime();
                                var region = new WorldGenRegion(level,
                                        getNeighborhoodCache(x, z, TERRAIN_HALO),
                                        ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.BIOMES),
                                        chunk);
                                var terrain = new TerrainRegion(Blender.of(region),
                                        structureManager.forWorldGenRegion(region));
                                regions[ix][iz] = terrain;
                                terrainSetupNanos.add(System.nanoTime() - partStart);
                                partStart = System.nanoTime();
                                invoker.callDoCreateBiomes(terrain.blender(), randomState,
                                        terrain.structureManager(), chunk);
                                chunk.setPersistedStatus(ChunkStatus.BIOMES);
                                biomeNanos.add(System.nanoTime() - partStart);
                            }
                        }, workerPool);
                    }
                }

                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        var chunk = getChunk(cx, cz);
                        if (chunk == null) continue;
                        int ix = cx - minX + 1, iz = cz - minZ + 1;
                        // Wait on the 3x3 biomes.
                        List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
                        for (int dz = -1; dz <= 1; dz++)
                            for (int dx = -1; dx <= 1; dx++) {
                                // Cells whose chunk getChunk could not return were left null, so
                                // they are skipped instead of passed to allOf.
                                if (biomesDone[ix + dx][iz + dz] != null)
                                    neighbors.add(biomesDone[ix + dx][iz + dz]);
                            }
                        var f = CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0]))
                                .thenRunAsync(() -> {
                                    try (var ignored = TerrainGenerationContext.enter()) {
                                        var terrain = regions[ix][iz];
                                        var clamped = noiseSettings.clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
                                        int minCellY = Mth.floorDiv(clamped.minY(), clamped.getCellHeight());
                                        int cellCountY = Mth.floorDiv(clamped.height(), clamped.getCellHeight());
                                        long partStart = System.nanoTime();
                                        invoker.callDoFill(terrain.blender(), terrain.structureManager(),
                                                randomState, chunk, minCellY, cellCountY);
                                        chunk.setPersistedStatus(ChunkStatus.NOISE);
                                        noiseNanos.add(System.nanoTime() - partStart);

                                        // Surface runs inline on the same worker.
                                        partStart = System.nanoTime();
                                        // The chunk's own biome step is among the awaited nine, so
                                        // regions[ix][iz] is filled by the time this reads it.
                                        InMemoryChunkGrid.this.generate(ChunkStatus.SURFACE, chunk, TERRAIN_HALO).join();
                                        surfaceNanos.add(System.nanoTime() - partStart);
                                        terrainChunks.increment();
                                    }
                                }, workerPool);
                        futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                    }
                }
            } else {
                // Per-status grid dispatch when terrain is not fused.
                int sizeX = maxX - minX + 3;
                int sizeZ = maxZ - minZ + 3;
                CompletableFuture<?>[][] biomesDone = new CompletableFuture[sizeX][sizeZ];
                for (int cz = minZ - 1; cz <= maxZ + 1; cz++) {
                    for (int cx = minX - 1; cx <= maxX + 1; cx++) {
                        // Each biome step is dispatched on its own; generateOnPool returns a
                        // future that noise waits on together with the eight neighbors.
                        biomesDone[cx - minX + 1][cz - minZ + 1] =
                                generateOnPool(ChunkStatus.BIOMES, workerPool, getChunk(cx, cz), TERRAIN_HALO);
                    }
                }
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        var chunk = getChunk(cx, cz);
                        int ix = cx - minX + 1, iz = cz - minZ + 1;
                        List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
                        for (int dz = -1; dz <= 1; dz++)
                            for (int dx = -1; dx <= 1; dx++) {
                                neighbors.add(biomesDone[ix + dx][iz + dz]);
                            }
                        // Noise waits on the 3x3 biomes, and surface on the same chunk's noise, so
                        // a chunk's surface never runs before its own noise.
                        var f = CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0]))
                                .thenCompose(v -> generateOnPool(ChunkStatus.NOISE, workerPool, chunk, TERRAIN_HALO))
                                .thenCompose(v -> generateOnPool(ChunkStatus.SURFACE, workerPool, chunk, TERRAIN_HALO));
                        if (onChunkDone != null) f = f.thenRun(onChunkDone);
                        futures.add(f);
                    }
                }
            }
            try {
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            } finally {
                SharedCorners.close(level.getChunkSource().randomState());
            }
            return;
        }
        if (layer == ChunkLayer.CARVERS) {
            List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
            for (int cz = minZ; cz <= maxZ; cz++) {
                for (int cx = minX; cx <= maxX; cx++) {
                    var f = generateOnPool(ChunkStatus.CARVERS, workerPool, getChunk(cx, cz), TERRAIN_HALO);
                    if (onChunkDone != null) f = f.thenRun(onChunkDone);
                    futures.add(f);
                }
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            return;
        }

        // LIGHTING and FEATURES have to go through executePhased; any layer not handled above ends
        // here.
        throw new IllegalArgumentException("Layer " + layer
                + " must be executed with executePhased()");
    }

    private boolean isCore(int chunkX, int chunkZ) {
        // Both the core rectangle and the area filter must accept the chunk, so a chunk inside the
        // rectangle but outside the area is not core.
        return chunkX >= coreMinChunkX
                && chunkX < coreMinChunkX + coreChunksX
                && chunkZ >= coreMinChunkZ
                && chunkZ < coreMinChunkZ + coreChunksZ
                && area.contains(chunkX, chunkZ);
    }

    /** Replaces a chunk's blocks and heightmaps with a saved version and marks it as past FEATURES. */
    public void adoptSaved(long packed, SeamWrites.Final saved) {
        // Each section keeps its biomes and takes a writable copy of the saved block states.
        ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
        LevelChunkSection[] sections = chunk.getSections();
        for (int i = 0; i < sections.length; i++)
            sections[i] = new LevelChunkSection(
                    SeamWrites.writableCopy(saved.states()[i]), sections[i].getBiomes());
        // Saved heightmaps where present; the rest are primed from these blocks.
        EnumSet<Heightmap.Types> missing = EnumSet.noneOf(Heightmap.Types.class);
        for (var type : Heightmap.Types.values()) {
            long[] data = saved.heightmaps().get(type);
            // Saved heightmaps are cloned, so later updates do not write into the saved arrays.
            if (data != null) chunk.setHeightmap(type, data.clone());
            else {
                chunk.setHeightmap(type, new Heightmap(chunk, type).getRawData());
                missing.add(type);
            }
        }
        if (!missing.isEmpty()) Heightmap.primeHeightmaps(chunk, missing);
        // Each merged write updates the heightmaps that FEATURES leaves behind. The & 15 turns
        // world coordinates into section-local ones; for example, x = -17 gives 15.
        for (SeamWrites.Write write : saved.merged())
            for (var type : ChunkStatus.FEATURES.heightmapsAfter())
                chunk.getOrCreateHeightmapUnprimed(type).update(
                        write.x() & 15, write.y(), write.z() & 15, write.after());
        // Marked FEATURES and recorded in adopted, so prepareFeatureInputs and completeTerrain
        // schedule no terrain for it.
        chunk.setPersistedStatus(ChunkStatus.FEATURES);
        adopted.add(packed);
    }

    /** Whether a chunk is in the core and in the area. */
    boolean isCore(long packed) {
        return isCore(ChunkPos.getX(packed), ChunkPos.getZ(packed));
    }

    /** Whether a chunk was adopted from its saved version. */
    boolean isAdopted(long packed) {
        return adopted.contains(packed);
    }

    /** Adopts a saved chunk together with its block entities, entities, post-processing and
     * ticks; false when the stored data cannot be read. */
    public boolean continueSaved(long packed, CompoundTag stored, SeamWrites.Final blocks) {
        SerializableChunkData data;
        try {
            // Both a parse exception and a null result return false before adoptSaved runs, so a
            // false result leaves the grid chunk untouched.
            data = Mc.parseStored(level, stored);
        } catch (RuntimeException unreadable) {
            return false;
        }
        if (data == null) return false;
        adoptSaved(packed, blocks);
        ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
        for (CompoundTag blockEntity : data.blockEntities()) chunk.setBlockEntityNbt(blockEntity);
        for (CompoundTag entity : data.entities()) chunk.addEntity(entity);
        ShortList[] postProcessing = data.postProcessingSections();
        // Post-processing lists are added by section index, skipping null and empty ones.
        for (int i = 0; i < postProcessing.length; i++)
            if (postProcessing[i] != null && !postProcessing[i].isEmpty())
                chunk.addPackedPostProcess(postProcessing[i], i);
        // Saved block and fluid ticks are unpacked with both arguments zero and scheduled on the
        // chunk's own tick containers.
        for (SavedTick<Block> tick : data.packedTicks().blocks())
            chunk.getBlockTicks().schedule(tick.unpack(0L, 0L));
        for (SavedTick<Fluid> tick : data.packedTicks().fluids())
            chunk.getFluidTicks().schedule(tick.unpack(0L, 0L));
        return true;
    }

    /** Positions in the terrain box that get terrain here. */
    public long[] getTerrainPositions() {
        // Ordered z-outer, x-inner, holding only box positions that isTerrain accepts.
        LongArrayList positions = new LongArrayList(
                (terrainMaxX() - terrainMinX() + 1) * (terrainMaxZ() - terrainMinZ() + 1));
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++)
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (isTerrain(cx, cz))
                    positions.add(Mc.pack(cx, cz));
            }
        return positions.toLongArray();
    }

    /** Chunks feature placement skips. */
    private LongSet featureSkip = LongSets.EMPTY_SET;

    public void setFeatureSkip(LongSet chunks) {
        this.featureSkip = chunks;
    }

    /** Encodes the given chunks in their current state, deflate-framed for region files. */
    public List<WorldChunkIO.EncodedChunk> encodePartGenerated(
            LongCollection positions,
            ExecutorService workerPool
    ) {
        // The chunks' status is left as it is. Serialization runs on the pool and the joins follow
        // the input order, so the output list matches the iteration order of positions; any failed
        // chunk makes the join throw.
        var version = RegionFileVersion.VERSION_DEFLATE;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(positions.size());
        for (long packed : positions) {
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            futures.add(CompletableFuture.supplyAsync(() -> {
                CompoundTag tag = SerializableChunkData.copyOf(level, chunk).write();
                var framed = new FramedChunkBuffer(version.getId());
                try (var stream = new DataOutputStream(version.wrap(framed))) {
                    NbtIo.write(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(
                            "Failed to encode chunk [" + Mc.x(chunk.getPos()) + ", " + Mc.z(chunk.getPos()) + "]",
                            e);
                }
                return new WorldChunkIO.EncodedChunk(chunk.getPos(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (var future : futures) encoded.add(future.join());
        return encoded;
    }

    /** Encodes ring chunks at INITIALIZE_LIGHT, with the light they reached and all their
     * heightmaps. */
    public List<WorldChunkIO.EncodedChunk> encodeRing(
            LongCollection positions,
            ExecutorService workerPool
    ) {
        var version = RegionFileVersion.VERSION_DEFLATE;
        // Reads outsideLight once; chunks with no entry are written with null block and sky
        // arrays.
        Map<Long, GridLight.ChunkLight> reached = outsideLight;
        int bottom = lightEngine.getMinLightSection();
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(positions.size());
        for (long packed : positions) {
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            GridLight.ChunkLight light = reached.get(packed);
            futures.add(CompletableFuture.supplyAsync(() -> {
                // This changes the grid chunk itself before it is serialized, so the chunk stays
                // at INITIALIZE_LIGHT afterwards.
                chunk.setPersistedStatus(ChunkStatus.INITIALIZE_LIGHT);
                CompoundTag tag = SerializableChunkData.copyOf(level, chunk).write();
                SeamWrites.putLight(tag, light == null ? null : light.block(), light == null ? null : light.sky(),
                        bottom, false, false);
                // Also write the worldgen-only heightmaps.
                CompoundTag heightmaps = McNbt.compound(tag, "Heightmaps");
                // Adds every heightmap whose type is not kept after worldgen, under its
                // serialization key, next to those the serialized data already holds.
                for (var entry : chunk.getHeightmaps())
                    if (!entry.getKey().keepAfterWorldgen())
                        heightmaps.put(entry.getKey().getSerializationKey(),
                                new LongArrayTag(entry.getValue().getRawData()));
                tag.put("Heightmaps", heightmaps);
                var framed = new FramedChunkBuffer(version.getId());
                try (var stream = new DataOutputStream(version.wrap(framed))) {
                    NbtIo.write(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(
                            "Failed to encode chunk [" + Mc.x(chunk.getPos()) + ", " + Mc.z(chunk.getPos()) + "]",
                            e);
                }
                return new WorldChunkIO.EncodedChunk(chunk.getPos(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (var future : futures) encoded.add(future.join());
        return encoded;
    }

    /** Copies the block states of halo chunks, and of the kept core chunks, before features run. */
    @SuppressWarnings("unchecked")
    public void snapshotHalo(LongSet keptCore) {
        // The snapshot covers terrain chunks that are neither core nor ring, plus core and ring
        // chunks listed in keptCore. For example, a core chunk not in keptCore is left out
        // entirely.
        haloSnapshot = new HashMap<>();
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++)
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                long packed = Mc.pack(cx, cz);
                if (!isTerrain(cx, cz)) continue;
                if ((isCore(cx, cz) || ring.contains(packed)) && !keptCore.contains(packed)) continue;
                ProtoChunk chunk = getChunk(cx, cz);
                if (chunk == null) continue;
                LevelChunkSection[] sections = chunk.getSections();
                PalettedContainer<BlockState>[] copy = new PalettedContainer[sections.length];
                // Each section's state container is copied, so features writing into the live
                // chunk leave the snapshot unchanged.
                for (int i = 0; i < sections.length; i++) copy[i] = sections[i].getStates().copy();
                haloSnapshot.put(packed, copy);
            }
    }

    /** Whether unchanged sections are passed over with one whole-section comparison. */
    private static final boolean HALO_SECTIONS_AT_ONCE =
            Boolean.parseBoolean(System.getProperty("fastpregen.haloSections", "true"));

    /** The block changes features made in the snapshotted halo chunks, per chunk. */
    public Map<Long, List<SeamWrites.Write>> collectHaloWrites(ExecutorService workerPool) {
        // A concurrent map because each halo chunk is compared on its own pool task. Chunks
        // without changes get no entry.
        Map<Long, List<SeamWrites.Write>> writes = new ConcurrentHashMap<>();
        if (haloSnapshot == null) return writes;
        List<CompletableFuture<?>> futures = new ArrayList<>(haloSnapshot.size());
        for (Map.Entry<Long, PalettedContainer<BlockState>[]> entry : haloSnapshot.entrySet()) {
            futures.add(CompletableFuture.runAsync(() -> {
                List<SeamWrites.Write> changed = diffHalo(entry.getKey(), entry.getValue());
                if (!changed.isEmpty()) writes.put(entry.getKey(), changed);
            }, workerPool));
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // The snapshot is dropped after one pass, so a second call returns an empty map until
        // snapshotHalo runs again.
        haloSnapshot = null;
        return writes;
    }

    private List<SeamWrites.Write> diffHalo(long packed, PalettedContainer<BlockState>[] before) {
        ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
        // World block coordinates of the chunk's corner; for example, chunk -2 starts at block
        // -32.
        int minX = ChunkPos.getX(packed) << 4;
        int minZ = ChunkPos.getZ(packed) << 4;
        LevelChunkSection[] sections = chunk.getSections();
        List<SeamWrites.Write> writes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < sections.length; i++) {
            PalettedContainer<BlockState> after = sections[i].getStates();
            // With the whole-section check on, unchanged sections cost one comparison instead of
            // 4096 block reads.
            if (HALO_SECTIONS_AT_ONCE && BlockBits.sameContents(before[i], after)) continue;
            int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++) {
                        BlockState now = after.get(x, y, z);
                        BlockState was = before[i].get(x, y, z);
                        // Block states are shared singleton objects, so identity comparison is
                        // enough to find a change.
                        if (now == was) continue;
                        pos.set(minX + x, baseY + y, minZ + z);
                        // The block-entity tag is captured only when the new state has a block
                        // entity, and only as the chunk reports it for saving.
                        CompoundTag blockEntity = now.hasBlockEntity()
                                ? chunk.getBlockEntityNbtForSaving(pos, level.registryAccess()) : null;
                        writes.add(new SeamWrites.Write(minX + x, baseY + y, minZ + z, was, now, blockEntity));
                    }
        }
        return writes;
    }

    /**
     * The terrain box bounds are inclusive. For example, a core starting at chunk 0 with 10 chunks
     * spans -1 to 10.
     */
    private int terrainMinX() {
        return coreMinChunkX - TERRAIN_HALO;
    }

    private int terrainMaxX() {
        return coreMinChunkX + coreChunksX - 1 + TERRAIN_HALO;
    }

    private int terrainMinZ() {
        return coreMinChunkZ - TERRAIN_HALO;
    }

    private int terrainMaxZ() {
        return coreMinChunkZ + coreChunksZ - 1 + TERRAIN_HALO;
    }

    /** Runs lighting, or features in phases so that chunks placing at the same time never
     * share a neighbor. */
    public void executePhased(ChunkLayer layer, ExecutorService workerPool, Runnable onChunkDone) {
        // LIGHTING is handed off at once. For other layers the phase loop below only ever
        // schedules FEATURES steps, so any other layer does nothing there.
        int minX = coreMinChunkX, maxX = coreMinChunkX + coreChunksX - 1;
        int minZ = coreMinChunkZ, maxZ = coreMinChunkZ + coreChunksZ - 1;
        if (layer == ChunkLayer.LIGHTING) {
            executeLighting(workerPool, onChunkDone);
            return;
        }
        if (layer == ChunkLayer.FEATURES) prepareFeatureInputs(workerPool);
        int spacing = layer == ChunkLayer.FEATURES ? 3 : 2;
        IntBinaryOperator groups = featureGroups;
        // Feature groups take precedence over neighbor ordering; the plain phase loop runs only
        // when neither applies.
        if (layer == ChunkLayer.FEATURES && groups != null) {
            executeFeaturesInGroups(groups, workerPool, onChunkDone);
            return;
        }
        if (layer == ChunkLayer.FEATURES && parallelFeatures && featuresByNeighbors) {
            executeFeaturesByNeighbors(workerPool, onChunkDone);
            return;
        }
        // Each phase is joined before the next begins. Chunks in a phase are three apart, so their
        // radius-1 neighborhoods never overlap; for example, with spacing 3, chunk (4, 5) is in
        // phase 1 + 3 * 2 = 7.
        for (int phase = 0; phase < spacing * spacing; phase++) {
            List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
            for (int cz = minZ; cz <= maxZ; cz++)
                for (int cx = minX; cx <= maxX; cx++) {
                    if (phaseOf(cx, cz, spacing) != phase) continue;
                    ProtoChunk chunk = getChunk(cx, cz);
                    if (chunk == null || layer != ChunkLayer.FEATURES
                            || featureSkip.contains(Mc.pack(cx, cz)) || !placesFeatures(cx, cz)) continue;
                    var f = generateOnPool(ChunkStatus.FEATURES, workerPool, chunk, 1, parallelFeatures);
                    if (onChunkDone != null) f = f.thenRun(onChunkDone);
                    phaseFutures.add(f);
                }
            CompletableFuture.allOf(phaseFutures.toArray(new CompletableFuture[0])).join();
        }
    }

    /** Chunks the server holds itself, and which of those the grid's chunk replaces for lighting. */
    public void setLightOwnership(LongSet heldByServer, LongSet replaced) {
        // Both sets are swapped as a whole; they are volatile because chunkForLighting reads them
        // on the lighting thread.
        this.lightHeld = heldByServer;
        this.lightReplaced = replaced;
    }

    private boolean inTerrainBox(int chunkX, int chunkZ) {
        return chunkX >= terrainMinX() && chunkX <= terrainMaxX()
                && chunkZ >= terrainMinZ() && chunkZ <= terrainMaxZ();
    }

    /**
     * Inside the box, every chunk counts when needed is null; otherwise only chunks in needed
     * count.
     */
    private boolean isTerrain(int chunkX, int chunkZ) {
        if (!inTerrainBox(chunkX, chunkZ)) return false;
        LongSet used = needed;
        return used == null || used.contains(Mc.pack(chunkX, chunkZ));
    }

    private void executeLighting(ExecutorService workerPool, Runnable onChunkDone) {
        List<ProtoChunk> lit = new ArrayList<>();
        List<ProtoChunk> unlit = new ArrayList<>();
        // Terrain chunks the server holds itself are skipped unless the grid replaced them; the
        // rest go to the lit or unlit list depending on dark.
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++)
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (!isTerrain(cx, cz)) continue;
                long pos = Mc.pack(cx, cz);
                // Chunks the server holds stay its own unless the grid replaced them.
                if (lightHeld.contains(pos) && !lightReplaced.contains(pos)) continue;
                ProtoChunk chunk = getChunk(cx, cz);
                if (chunk != null) (dark(cx, cz) ? unlit : lit).add(chunk);
            }
        // lightStarted is set before lighting, so even a failure inside lighting makes dispose
        // release light data. lighting is reset in finally, so chunkForLighting stops handing out
        // grid chunks once this returns.
        lightStarted = true;
        lighting = true;
        try {
            // The parallel path runs only when the server holds none of these chunks and both
            // GridLight and WorldgenCompat allow it.
            if (lightHeld.isEmpty() && GridLight.enabled && WorldgenCompat.parallelLightAllowed()) {
                lightInParallel(lit, unlit, workerPool, onChunkDone);
                return;
            }
            List<CompletableFuture<?>> initFutures = new ArrayList<>(lit.size() + unlit.size());
            // Unlit chunks also get INITIALIZE_LIGHT, but only lit chunks go through the LIGHT
            // phases below.
            for (ProtoChunk chunk : lit) initFutures.add(generate(ChunkStatus.INITIALIZE_LIGHT, chunk, 0));
            for (ProtoChunk chunk : unlit) initFutures.add(generate(ChunkStatus.INITIALIZE_LIGHT, chunk, 0));
            awaitLight(initFutures);
            // Four phases of 2x2 spacing keep chunks in one phase two apart, so no two radius-1
            // LIGHT neighborhoods in a phase share their center chunk. Progress is reported for
            // core chunks only.
            for (int phase = 0; phase < 4; phase++) {
                List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
                for (ProtoChunk chunk : lit) {
                    ChunkPos pos = chunk.getPos();
                    if (phaseOf(Mc.x(pos), Mc.z(pos), 2) != phase) continue;
                    CompletableFuture<?> f = generate(ChunkStatus.LIGHT, chunk, 1);
                    if (onChunkDone != null && isCore(Mc.x(pos), Mc.z(pos))) f = f.thenRun(onChunkDone);
                    phaseFutures.add(f);
                }
                awaitLight(phaseFutures);
            }
            if (outsideUnlit) outsideLight = lightInServerEngine(lit, unlit);
        } finally {
            lighting = false;
        }
    }

    /** Whether the light reached in this chunk is kept: outside the area, with features placed. */
    private boolean keepsReachedLight(ProtoChunk chunk) {
        // Needs outsideUnlit, a chunk outside the area, and a status of at least FEATURES; chunks
        // inside the area never qualify.
        ChunkPos pos = chunk.getPos();
        return outsideUnlit && !area.contains(Mc.x(pos), Mc.z(pos))
                && chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES);
    }

    /** Copies the server engine's light of the chunks whose reached light is kept. */
    private Map<Long, GridLight.ChunkLight> lightInServerEngine(List<ProtoChunk> lit, List<ProtoChunk> unlit) {
        Map<Long, GridLight.ChunkLight> reached = new HashMap<>();
        int bottom = lightEngine.getMinLightSection();
        int count = lightEngine.getLightSectionCount();
        // Walks lit then unlit chunks, copying both layers of every light section from the
        // engine's lowest one up; sections the engine has no data for stay null.
        for (List<ProtoChunk> list : List.of(lit, unlit))
            for (ProtoChunk chunk : list) {
                if (!keepsReachedLight(chunk)) continue;
                DataLayer[] block = new DataLayer[count];
                DataLayer[] sky = new DataLayer[count];
                for (int i = 0; i < count; i++) {
                    SectionPos section = SectionPos.of(chunk.getPos(), bottom + i);
                    DataLayer blockLayer = lightEngine.getLayerListener(LightLayer.BLOCK).getDataLayerData(section);
                    DataLayer skyLayer = lightEngine.getLayerListener(LightLayer.SKY).getDataLayerData(section);
                    block[i] = blockLayer == null ? null : blockLayer.copy();
                    sky[i] = skyLayer == null ? null : skyLayer.copy();
                }
                reached.put(Mc.pack(chunk.getPos()), new GridLight.ChunkLight(chunk, block, sky));
            }
        return reached;
    }

    /** Computes the light on the workers, then hands each lit chunk's layers to the server engine. */
    private void lightInParallel(List<ProtoChunk> lit, List<ProtoChunk> unlit, ExecutorService workerPool,
                                 Runnable onChunkDone) {
        // byPos holds every chunk taking part: lit and unlit grid chunks, plus the light-ring
        // chunks below. dark marks which of them end up without light of their own.
        Long2ObjectOpenHashMap<ProtoChunk> byPos = new Long2ObjectOpenHashMap<>(lit.size() + unlit.size());
        LongOpenHashSet dark = new LongOpenHashSet(unlit.size());
        LongOpenHashSet reached = new LongOpenHashSet();
        for (ProtoChunk chunk : lit) {
            byPos.put(Mc.pack(chunk.getPos()), chunk);
            if (keepsReachedLight(chunk)) reached.add(Mc.pack(chunk.getPos()));
        }
        for (ProtoChunk chunk : unlit) {
            long pos = Mc.pack(chunk.getPos());
            byPos.put(pos, chunk);
            dark.add(pos);
            if (keepsReachedLight(chunk)) reached.add(pos);
        }
        // Light-ring chunks outside the grid take part with their merged blocks.
        for (Map.Entry<Long, SeamWrites.Final> entry : lightRing.entrySet()) {
            long pos = entry.getKey();
            if (byPos.containsKey(pos)) continue;
            ProtoChunk chunk = Mc.newProtoChunk(level, Mc.unpack(pos), heights);
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++)
                sections[i] = new LevelChunkSection(entry.getValue().states()[i], sections[i].getBiomes());
            chunk.initializeLightSources();
            byPos.put(pos, chunk);
            if (lightRingDark.contains(pos)) dark.add(pos);
        }
        LongOpenHashSet own = new LongOpenHashSet(lit.size());
        for (ProtoChunk chunk : lit) own.add(Mc.pack(chunk.getPos()));
        int minX = terrainMinX(), minZ = terrainMinZ();
        int maxX = terrainMaxX(), maxZ = terrainMaxZ();
        // The bounds passed to GridLight are widened to take in every outside chunk queued for
        // relighting; for example, a target at x = 40 raises maxX to 40.
        for (long pos : relightOutside) {
            minX = Math.min(minX, ChunkPos.getX(pos));
            minZ = Math.min(minZ, ChunkPos.getZ(pos));
            maxX = Math.max(maxX, ChunkPos.getX(pos));
            maxZ = Math.max(maxZ, ChunkPos.getZ(pos));
        }
        GridLight.Result result = GridLight.compute(level, byPos, dark, reached, minX, minZ, maxX, maxZ, workerPool);
        outsideLight = result.reached();
        // Only the grid's own lit chunks go back to the server engine; ring chunks and dark chunks
        // just contribute.
        List<GridLight.ChunkLight> computed = new ArrayList<>(result.lit().size());
        for (GridLight.ChunkLight light : result.lit())
            if (own.contains(Mc.pack(light.chunk().getPos()))) computed.add(light);
        if (!relight.isEmpty()) {
            Map<Long, GridLight.ChunkLight> again = new HashMap<>();
            for (GridLight.ChunkLight light : result.lit()) {
                long pos = Mc.pack(light.chunk().getPos());
                if (relight.contains(pos)) again.put(pos, copyOf(light));
            }
            relit = again;
        }
        int bottom = lightEngine.getMinLightSection();
        // Handing over a whole chunk at once is used only when GridLight asks for one task per
        // chunk and the engine implements LitChunkTaker.
        LitChunkTaker taker = GridLight.oneTaskPerChunk && lightEngine instanceof LitChunkTaker one ? one : null;
        List<CompletableFuture<?>> futures = new ArrayList<>(computed.size());
        for (GridLight.ChunkLight light : computed) {
            ProtoChunk chunk = light.chunk();
            ChunkPos pos = chunk.getPos();
            if (taker != null) {
                chunk.setLightEngine(lightEngine);
                CompletableFuture<?> taken = taker.pregen$takeLitChunk(chunk, light.block(), light.sky());
                if (taken != null) {
                    CompletableFuture<?> f = taken.thenRun(() -> chunk.setPersistedStatus(ChunkStatus.LIGHT));
                    if (onChunkDone != null && isCore(Mc.x(pos), Mc.z(pos))) f = f.thenRun(onChunkDone);
                    futures.add(f);
                    continue;
                }
                // The engine did not take it: queue its sections instead, for this and every later chunk.
                taker = null;
            }
            // Section-queue path: block layers are queued only when not empty, sky layers whenever
            // present. The chunk is marked LIGHT only after both initializeLight and lightChunk
            // complete.
            lightEngine.retainData(pos, true);
            for (int i = 0; i < light.sky().length; i++) {
                SectionPos section = SectionPos.of(pos, bottom + i);
                DataLayer block = light.block()[i];
                if (block != null && !block.isEmpty())
                    lightEngine.queueSectionData(LightLayer.BLOCK, section, block);
                if (light.sky()[i] != null)
                    lightEngine.queueSectionData(LightLayer.SKY, section, light.sky()[i]);
            }
            chunk.setLightEngine(lightEngine);
            CompletableFuture<?> f = CompletableFuture.allOf(lightEngine.initializeLight(chunk, true),
                    lightEngine.lightChunk(chunk, true)).thenRun(() -> chunk.setPersistedStatus(ChunkStatus.LIGHT));
            if (onChunkDone != null && isCore(Mc.x(pos), Mc.z(pos))) f = f.thenRun(onChunkDone);
            futures.add(f);
        }
        awaitLight(futures);
    }

    /**
     * Three minutes without a single lighting future finishing.
     */
    private static final long LIGHT_STALL_NANOS = TimeUnit.MINUTES.toNanos(3);
    /** When set, features run group by group in ascending id; chunks of a negative group get none. */
    static volatile IntBinaryOperator featureGroups;

    /** Waits for lighting, failing once no chunk finished for LIGHT_STALL_NANOS. */
    private static void awaitLight(List<CompletableFuture<?>> futures) {
        // Polls every 5 seconds. A change in the count of finished futures resets the stall clock,
        // and the first timeout always counts as progress because done starts at -1. For example,
        // if 40 of 100 are done and the count stays at 40 for three minutes, it throws with "40 of
        // 100 done".
        CompletableFuture<Void> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        long done = -1;
        long progressAt = System.nanoTime();
        while (true) {
            try {
                all.get(5, TimeUnit.SECONDS);
                return;
            } catch (TimeoutException timeout) {
                long now = 0;
                for (CompletableFuture<?> future : futures)
                    if (future.isDone()) now++;
                if (now != done) {
                    done = now;
                    progressAt = System.nanoTime();
                    continue;
                }
                if (System.nanoTime() - progressAt > LIGHT_STALL_NANOS)
                    throw new IllegalStateException("Lighting stalled: no chunk's light finished for 3 minutes (" + done
                            + " of " + futures.size()
                            + " done). The light engine may have failed; see the errors earlier in the log.");
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while lighting", interrupted);
            } catch (ExecutionException failure) {
                // The cause of an execution failure is rethrown unwrapped inside a
                // CompletionException.
                throw new CompletionException(failure.getCause());
            }
        }
    }

    /** Places features one group after another, each in 3×3 phases. */
    private void executeFeaturesInGroups(IntBinaryOperator groups, ExecutorService workerPool, Runnable onChunkDone) {
        // A TreeSet gives the group ids in ascending order. Positions cover the core and the ring,
        // and groups are asked again for each position in every phase.
        TreeSet<Integer> ids = new TreeSet<>();
        long[] featurePositions = getFeaturePositions();
        for (long packed : featurePositions)
            ids.add(groups.applyAsInt(ChunkPos.getX(packed), ChunkPos.getZ(packed)));
        for (int id : ids) {
            if (id < 0) continue;
            // Nine phases of 3x3 spacing per group, each joined before the next, so chunks placing
            // at the same time never share a neighbor.
            for (int phase = 0; phase < 9; phase++) {
                List<CompletableFuture<?>> futures = new ArrayList<>();
                for (long packed : featurePositions) {
                    int cx = ChunkPos.getX(packed);
                    int cz = ChunkPos.getZ(packed);
                    if (groups.applyAsInt(cx, cz) != id || phaseOf(cx, cz, 3) != phase
                            || featureSkip.contains(packed)) continue;
                    var f = generateOnPool(ChunkStatus.FEATURES, workerPool, getChunk(cx, cz), 1, parallelFeatures);
                    futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                }
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            }
        }
    }

    /** Whether a chunk's features wait only on the earlier-phase chunks within two chunks of it,
     * instead of on the whole previous phase. */
    static volatile boolean featuresByNeighbors = true;

    /**
     * Only core chunks are scheduled here. Looping phase-outermost means every earlier-phase
     * neighbor already has its done entry when a chunk looks for it.
     */
    private void executeFeaturesByNeighbors(ExecutorService workerPool, Runnable onChunkDone) {
        int spacing = 3;
        long stageStart = System.nanoTime();
        long[][] took = new long[coreChunksX][coreChunksZ];
        CompletableFuture<?>[][] done = new CompletableFuture[coreChunksX][coreChunksZ];
        List<CompletableFuture<?>> all = new ArrayList<>(coreChunksX * coreChunksZ);
        for (int phase = 0; phase < spacing * spacing; phase++)
            for (int z = 0; z < coreChunksZ; z++)
                for (int x = 0; x < coreChunksX; x++) {
                    int cx = coreMinChunkX + x;
                    int cz = coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) continue;
                    ProtoChunk chunk = getChunk(cx, cz);
                    if (chunk == null) continue;
                    // Skipped chunks get a completed future, so chunks waiting on them are not
                    // held back.
                    if (featureSkip.contains(Mc.pack(cx, cz)) || !placesFeatures(cx, cz)) {
                        done[x][z] = CompletableFuture.completedFuture(null);
                        continue;
                    }
                    List<CompletableFuture<?>> before = new ArrayList<>(16);
                    // Two chunks whose 3x3 neighborhoods overlap are at most two apart, so waiting
                    // on earlier-phase chunks in the 5x5 keeps any shared neighbor from being
                    // written by two chunks at once.
                    for (int dz = -2; dz <= 2; dz++)
                        for (int dx = -2; dx <= 2; dx++) {
                            int nx = x + dx;
                            int nz = z + dz;
                            if (nx >= 0 && nz >= 0 && nx < coreChunksX && nz < coreChunksZ
                                    && phaseOf(cx + dx, cz + dz, spacing) < phase && done[nx][nz] != null)
                                before.add(done[nx][nz]);
                        }
                    int ix = x, iz = z;
                    CompletableFuture<?> f = CompletableFuture.allOf(before.toArray(new CompletableFuture[0]))
                            .thenApplyAsync(ignored -> {
                                long started = System.nanoTime();
                                try {
                                    return generate(ChunkStatus.FEATURES, chunk, 1);
                                } finally {
                                    took[ix][iz] = System.nanoTime() - started;
                                }
                            }, workerPool).thenCompose(Function.identity());
                    done[x][z] = f;
                    all.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                }
        CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).join();
        // Diagnostics are updated only after the whole stage succeeds; a failure leaves the
        // previous text.
        featureDiagnostics = featureStats(took, stageStart, spacing);
    }

    private volatile String featureDiagnostics = "";

    public String getFeatureDiagnostics() {
        return featureDiagnostics;
    }

    /** Worker use, the shortest time the neighbor ordering allows, and the slowest chunk. */
    private String featureStats(long[][] took, long stageStart, int spacing) {
        // Replays the same dependency rule with the measured times: each chunk starts when its
        // latest earlier-phase neighbor within two chunks finishes, and longest is the critical
        // path. Busy percentage is total time over wall time multiplied by threads; for example,
        // 30 s busy over 10 s with 4 workers gives 75%.
        double wall = (System.nanoTime() - stageStart) / 1e9;
        long busy = 0;
        long slowest = 0;
        ChunkPos slowestPos = null;
        long[][] finish = new long[coreChunksX][coreChunksZ];
        long longest = 0;
        for (int phase = 0; phase < spacing * spacing; phase++)
            for (int z = 0; z < coreChunksZ; z++)
                for (int x = 0; x < coreChunksX; x++) {
                    int cx = coreMinChunkX + x;
                    int cz = coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) continue;
                    long start = 0;
                    for (int dz = -2; dz <= 2; dz++)
                        for (int dx = -2; dx <= 2; dx++) {
                            int nx = x + dx;
                            int nz = z + dz;
                            if (nx >= 0 && nz >= 0 && nx < coreChunksX && nz < coreChunksZ
                                    && phaseOf(cx + dx, cz + dz, spacing) < phase)
                                start = Math.max(start, finish[nx][nz]);
                        }
                    finish[x][z] = start + took[x][z];
                    longest = Math.max(longest, finish[x][z]);
                    busy += took[x][z];
                    if (took[x][z] > slowest) {
                        slowest = took[x][z];
                        slowestPos = new ChunkPos(cx, cz);
                    }
                }
        int threads = Math.max(1, workerThreads);
        return String.format(Locale.ROOT,
                "features: busy %.0f%% of %d workers, neighbor-order minimum %.1fs, slowest chunk %.2fs %s",
                busy / 1e9 / (wall * threads) * 100.0, threads,
                longest / 1e9, slowest / 1e9, slowestPos);
    }

    /**
     * Used only for the busy percentage in featureStats; it defaults to the processor count until
     * setWorkerThreads changes it.
     */
    private int workerThreads = Runtime.getRuntime().availableProcessors();

    public void setWorkerThreads(int threads) {
        this.workerThreads = threads;
    }

    private record TerrainRegion(Blender blender, StructureManager structureManager) {
    }

    /** Phase of a chunk in a spacing×spacing tiling; chunks of one phase are spacing apart. */
    static int phaseOf(int chunkX, int chunkZ, int spacing) {
        // floorMod keeps negative coordinates in range; for example, chunk -1 with spacing 3 gives
        // 2, not -1.
        return Math.floorMod(chunkX, spacing) + spacing * Math.floorMod(chunkZ, spacing);
    }

    public void executeSpawn(ExecutorService workerPool, LongSet skip, Runnable onChunkDone) {
        List<CompletableFuture<?>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) continue;
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            // generate applies SPAWN on the calling thread; the entity count is added once the
            // step's future completes.
            CompletableFuture<?> f = generate(ChunkStatus.SPAWN, chunk, 1)
                    .thenRun(() -> spawnedEntities.add(chunk.getEntities().size()));
            if (onChunkDone != null) f = f.thenRun(onChunkDone);
            futures.add(f);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    public long getSpawnedEntities() {
        return spawnedEntities.sum();
    }

    public List<WorldChunkIO.EncodedChunk> encodeForSaving(
            ExecutorService workerPool,
            LongSet skip,
            Runnable onChunkDone
    ) {
        var version = RegionFileVersion.VERSION_DEFLATE;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) continue;
            ProtoChunk chunk = getChunk(ChunkPos.getX(packed), ChunkPos.getZ(packed));
            // The status is set to FULL on the calling thread before the task is queued, so the
            // serialized data records FULL.
            chunk.setPersistedStatus(ChunkStatus.FULL);
            var f = CompletableFuture.supplyAsync(() -> {
                long partStart = System.nanoTime();
                // Placeholder block-entity tags are resolved first, so the saved data holds real
                // block entities.
                promoteDummyBlockEntities(chunk);
                CompoundTag tag = SerializableChunkData.copyOf(level, chunk).write();
                // Also write the worldgen-only heightmaps.
                CompoundTag heightmaps = McNbt.compound(tag, "Heightmaps");
                for (var entry : chunk.getHeightmaps())
                    if (!entry.getKey().keepAfterWorldgen())
                        heightmaps.put(entry.getKey().getSerializationKey(),
                                new LongArrayTag(entry.getValue().getRawData()));
                tag.put("Heightmaps", heightmaps);
                // Spawned entities are saved inside the chunk tag.
                if (!chunk.getEntities().isEmpty()) {
                    ListTag entities = new ListTag();
                    entities.addAll(chunk.getEntities());
                    tag.put("entities", entities);
                }
                var framed = new FramedChunkBuffer(version.getId());
                // The frame is tagged with the deflate version id, while the stream itself comes
                // from FramedChunkBuffer.zlib. Progress is reported from the worker once a chunk
                // is encoded, and the joins keep the output in core order.
                try (var stream = new DataOutputStream(
                        FramedChunkBuffer.zlib(framed))) {
                    NbtIo.write(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(
                            "Failed to encode chunk [" + Mc.x(chunk.getPos()) + ", " + Mc.z(chunk.getPos()) + "]",
                            e);
                }
                encodeNanos.add(System.nanoTime() - partStart);
                encodedChunks.increment();
                if (onChunkDone != null) onChunkDone.run();
                return new WorldChunkIO.EncodedChunk(chunk.getPos(), framed.frame());
            }, workerPool);
            futures.add(f);
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (var future : futures) encoded.add(future.join());
        return encoded;
    }

    /** Replaces pending DUMMY block-entity tags with real block entities where the block has
     * one, and drops the rest; returns how many were created. */
    static int promoteDummyBlockEntities(ProtoChunk chunk) {
        int promoted = 0;
        // Walks a copy of the pending entries, because creating or removing block entities changes
        // the chunk's pending map during the loop.
        for (var pending : List.copyOf(chunk.getBlockEntityNbts().entrySet())) {
            // A missing id reads as the empty default, so only tags whose id is exactly DUMMY are
            // handled.
            if (!"DUMMY".equals(McNbt.string(pending.getValue(), "id", ""))) continue;
            BlockPos pos = pending.getKey();
            if (chunk.getBlockEntity(pos) != null) continue;
            var state = chunk.getBlockState(pos);
            // A block entity is created only when the state reports one and its block is an
            // EntityBlock that returns a non-null instance; otherwise the pending entry is
            // dropped.
            var blockEntity = state.hasBlockEntity() && state.getBlock() instanceof EntityBlock block
                    ? block.newBlockEntity(pos, state) : null;
            if (blockEntity != null) {
                chunk.setBlockEntity(blockEntity);
                promoted++;
            } else {
                chunk.removeBlockEntity(pos);
            }
        }
        return promoted;
    }

    public String getEncodeDiagnostics() {
        long count = encodedChunks.sum();
        // For example, 500 chunks with 2,500,000,000 ns in total show 5.00 ms per chunk.
        if (count == 0) return "Saving: no new chunks to encode.";
        return String.format(Locale.ROOT, "Saving worker time/chunk: serialize+deflate=%.2fms",
                encodeNanos.sum() / (count * 1_000_000D));
    }

    /** Lets the light engine drop the grid's chunks that the server holds in neither chunk map;
     * completes once the engine's pending tasks ran. */
    private CompletableFuture<Void> releaseLightData() {
        // Positions are derived from the grid bounds rather than from chunks, so this still works
        // while dispose is nulling the arrays.
        long[] positions = new long[gridChunksX * gridChunksZ];
        int index = 0;
        for (int gx = 0; gx < gridChunksX; gx++)
            for (int gz = 0; gz < gridChunksZ; gz++)
                positions[index++] = Mc.pack(gridMinChunkX + gx, gridMinChunkZ + gz);

        var invoker = (ThreadedLevelLightEngineInvoker) lightEngine;
        CompletableFuture<Void> released = new CompletableFuture<>();
        // The release runs on the server thread. Only chunks in neither the visible nor the
        // updating map of the server get their light status updated.
        level.getServer().execute(() -> {
            try {
                var map = (ChunkMapAccessor) level.getChunkSource().chunkMap;
                for (long packed : positions) {
                    if (map.pregen$getVisibleChunk(packed) == null
                            && map.pregen$getUpdatingChunk(packed) == null) {
                        invoker.callUpdateChunkStatus(new ChunkPos(
                                ChunkPos.getX(packed), ChunkPos.getZ(packed)));
                    }
                }
                // released completes normally once the engine's pending tasks finish, even when
                // they fail; tryScheduleUpdate then makes the engine process the queued work.
                lightEngine.waitForPendingTasks(gridMinChunkX, gridMinChunkZ)
                        .whenComplete((ignored, failure) -> released.complete(null));
                lightEngine.tryScheduleUpdate();
            } catch (Throwable failure) {
                // An exception before that point completes the future exceptionally and is
                // rethrown on the server thread.
                released.completeExceptionally(failure);
                throw failure;
            }
        });
        return released;
    }

    public CompletableFuture<Void> dispose() {
        // The head is cancelled first, so no step is still running when the chunks are dropped
        // below.
        cancelHead();
        head = null;
        // Removing the grid here stops the static lookups (owning, chunkForWorker,
        // chunkForLighting) from finding it.
        activeGrids.remove(this);
        SharedSurfaceLevels.close(surfaceLevels);
        surfaceLevels = null;
        if (currentGrid == this) currentGrid = null;
        CompletableFuture<Void> lightReleased = CompletableFuture.completedFuture(null);
        // Light data is released only when lighting ever started, and the caller gets that future
        // back to wait on.
        if (chunks != null && lightStarted) lightReleased = releaseLightData();
        fallbackChunks.clear();
        fallbackHolders.clear();
        holders = null;
        if (chunks != null) {
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    chunks[gx][gz] = null;
                }
            }
            chunks = null;
        }
        return lightReleased;
    }

}
