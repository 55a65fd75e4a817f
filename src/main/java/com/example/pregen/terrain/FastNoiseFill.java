/*
 * Writes a chunk's noise blocks by walking its cells slice by slice in X, then Z, then top down in
 * Y, and sorting each cell into one of several branches. A cell can be skipped as sky, left as
 * proven air, given a constant default fill, filled with only the ore vein rule evaluated per
 * block, or filled by full per-block evaluation. Plan.of checks the NoiseChunk's rule list and
 * density setup once per call, and a null plan makes fill return null before any block is written.
 * The NoiseChunk's interpolation state is shared across all cells: it is advanced with
 * advanceCellX and swapSlices, and its interpolation counters are kept in step when a cell is
 * skipped. Per-call tallies are kept in locals and added to static LongAdders at the end, and
 * cellCounts reads them together with counters owned by other classes.
 */
package com.example.pregen.terrain;

import com.example.pregen.MinecraftVersion;
import com.example.pregen.WorldgenCompat;
import com.example.pregen.mixin.CacheAllInCellAccessor;
import com.example.pregen.mixin.NoiseChunkAccessor;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.OreVeinifier;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.material.MaterialRuleList;

/**
 * Noise pass that drives {@code NoiseChunk} directly: cells whose density bounds
 * prove them all air or all solid skip per-block interpolation and take a
 * constant fill, every other cell runs the per-block loop. When the block state
 * rule or the density setup is not recognised, {@link #fill} returns null so the
 * caller runs the standard loop.
 */
public final class FastNoiseFill {
    /**
     * Inclusive Y range in which noVein looks at the vein toggle at all; a cell lying wholly
     * outside it counts as vein-free.
     */
    private static final int VEIN_MIN_Y = -60;
    private static final int VEIN_MAX_Y = 50;
    /**
     * noVein treats a cell as vein-free when the vein toggle's bounded maxAbs is strictly below
     * this value.
     */
    private static final double VEIN_THRESHOLD = 0.3999990059604645;
    /**
     * Block states are compared by identity against this instance, so only this exact state counts
     * as air.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    public static volatile boolean enabled = true;

    /** Fills vein-only cells from one corner selection; {@code -Dfastpregen.veinCells=false} turns it off. */
    private static final boolean VEIN_CELLS_ENABLED = Boolean.parseBoolean(System.getProperty("fastpregen.veinCells",
            "true"));

    /** Bounds the vein ridge function per cell; {@code -Dfastpregen.ridgeBounds=false} turns it off. */
    private static final boolean RIDGE_BOUNDS_ENABLED = Boolean.parseBoolean(System.getProperty("fastpregen.ridgeBounds",
            "true"));

    /**
     * Running totals across every call and thread; fill adds its local counts here once, after the
     * whole chunk is done.
     */
    public static final LongAdder AIR_CELLS = new LongAdder();
    public static final LongAdder SOLID_CELLS = new LongAdder();
    public static final LongAdder BLOCK_CELLS = new LongAdder();
    public static final LongAdder NON_POSITIVE_BLOCK_CELLS = new LongAdder();
    public static final LongAdder SOLID_BLOCK_CELLS = new LongAdder();
    public static final LongAdder LAST_BLOCK_CELLS = new LongAdder();
    public static final LongAdder RIDGE_FREE_CELLS = new LongAdder();
    public static final LongAdder VEIN_CELLS = new LongAdder();

    private FastNoiseFill() {}

    /**
     * Array order is fixed for readers: indices 0 to 5 are this class's air, solid, block,
     * non-positive, solid-block and last counts, 14 and 15 are ridge-free and vein cells, and the
     * other 13 entries come from other classes, giving 21 in all. Each sum is read separately, so
     * the values need not match each other exactly while fills are running.
     */
    public static long[] cellCounts() {
        return new long[] {AIR_CELLS.sum(), SOLID_CELLS.sum(),
                BLOCK_CELLS.sum(), NON_POSITIVE_BLOCK_CELLS.sum(), SOLID_BLOCK_CELLS.sum(),
                LAST_BLOCK_CELLS.sum(), BlockBits.FILLED.sum(), BlockBits.REPLACED.sum(),
                BlockBits.LEFT.sum(), SharedSurfaceLevels.TAKEN.sum(),
                CellBeards.NONE_NEAR.sum(), CellBeards.SOME_NEAR.sum(),
                CellBeards.ALL_NEAR.sum(), PaletteGrowth.CLEARED.sum(),
                RIDGE_FREE_CELLS.sum(), VEIN_CELLS.sum(), OnceInputs.MARKED.sum(), OreHeights.ANSWERED.sum(),
                SkyColumns.CELLS.sum(), SkyColumns.CORNERS.sum(), SkyColumns.FAILED.sum()};
    }

    /** Fill {@code chunk} and return it, or null to run the standard loop. */
    public static ChunkAccess fill(NoiseChunk noise, RandomState state, BlockState defaultBlock,
                                   ChunkAccess chunk, int minCellY, int cellCountY) {
        NoiseChunkAccessor access = (NoiseChunkAccessor) noise;
        // A null plan returns before the chunk or the noise state is touched, so the standard loop
        // starts from an untouched chunk.
        Plan plan = Plan.of(access, state, defaultBlock);
        if (plan == null) return null;

        // Both heightmaps are updated for every non-air block written below, as the blocks are
        // placed.
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        ChunkPos chunkPos = chunk.getPos();
        int minBlockX = chunkPos.getMinBlockX();
        int minBlockZ = chunkPos.getMinBlockZ();

        Aquifer aquifer = noise.aquifer();
        // Without this interface no cell can be proven air, and sky columns are not built.
        AquiferAirProof airProof = aquifer instanceof AquiferAirProof proof ? proof : null;
        // The per-block path computes the aquifer substance from the full density only when the
        // first rule is the aquifer lambda and the compatibility switches allow it; otherwise it
        // reads the interpolated rule-list state.
        AquiferAirProof centers = plan.aquiferRule && airProof != null
                && AquiferCenters.enabled && WorldgenCompat.aquiferOptimizationAllowed() ? airProof : null;
        DensityFunction fullDensity = plan.fullDensity;
        NoiseChunk.BlockStateFiller veinRule = plan.veinRule;
        // The vein-only path needs the aquifer plus ore vein rule pair, the system property, a
        // non-air default block and a noise chunk that can select cell corners.
        NoiseChunkCells veinCells = plan.veinOnly && VEIN_CELLS_ENABLED && defaultBlock != AIR
                && noise instanceof NoiseChunkCells cells ? cells : null;
        // In void terrain the noise is still interpolated, but the per-block branches write no
        // blocks.
        boolean voidTerrain = SharedConstants.debugVoidTerrain(chunkPos);

        // Cells are square in X and Z, so the cell width sets both sample counts; for example a
        // width of 4 gives 4 cells per axis across the 16-block chunk.
        int sx = access.pregen$getCellWidth();
        int sy = access.pregen$getCellHeight();
        int sampleCountX = 16 / sx;
        int sampleCountZ = 16 / sx;

        // Cast to long before multiplying; for example 4 * 4 * 8 gives 128 blocks per cell, which
        // is added to the interpolation counter for each skipped cell.
        long blockCountPerCell = (long) sx * sx * sy;
        DensityBounds bounds = plan.bounds;
        NoiseChunkCells cornerCells = noise instanceof NoiseChunkCells asCells ? asCells : null;
        // Sky columns are built only when this chunk's cell count matches the noise chunk's,
        // because skyFrom is indexed as cellX * sampleCountX + cellZ.
        SkyColumns sky = SkyColumns.enabled && airProof != null && cornerCells != null && !voidTerrain
                && sampleCountX == access.pregen$getCellCountXZ()
                ? SkyColumns.of(access, cornerCells, bounds, airProof, minBlockX, minBlockZ, minCellY, cellCountY,
                        sampleCountX, sx, sy)
                : null;
        // In VERIFY mode the exact levels are not installed and sky cells still run the normal
        // tests, so that failed predictions can be counted.
        if (sky != null && !SkyColumns.VERIFY) {
            cornerCells.pregen$setExactLevels(sky.exactLevels);
        }

        noise.initializeForFirstCellX();
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();

        int airCells = 0, solidCells = 0, blockCells = 0, nonPositiveCells = 0, solidVeinCells = 0, lastCells = 0,
                ridgeFreeCells = 0, veinCellCount = 0, skyCells = 0, skyFailed = 0;

        // advanceCellX at the start of each X slice pairs with swapSlices at its end; the two must
        // stay in this order around the Z and Y loops.
        for (int cellX = 0; cellX < sampleCountX; cellX++) {
            noise.advanceCellX(cellX);
            for (int cellZ = 0; cellZ < sampleCountZ; cellZ++) {
                // Y runs from the top down, so each column starts at the topmost section, and the
                // cached section changes only when a block's Y crosses into another section.
                int sectionIndex = chunk.getSectionsCount() - 1;
                LevelChunkSection section = chunk.getSection(sectionIndex);
                for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                    int cellMinX = minBlockX + cellX * sx;
                    // For example, minCellY = -8, sy = 8 and cellY = 0 give a cell bottom at Y =
                    // -64.
                    int cellMinY = (minCellY + cellY) * sy;
                    int cellMinZ = minBlockZ + cellZ * sx;
                    // The chunk's last cell always runs the per-block loop.
                    boolean last = cellX == sampleCountX - 1 && cellZ == sampleCountZ - 1 && cellY == 0;
                    // A cell is sky when its Y index is at or above the first sky cell of its
                    // column; the last cell is never treated as sky.
                    boolean inSky = sky != null && !last && cellY >= sky.skyFrom[cellX * sampleCountX + cellZ];
                    if (inSky && !SkyColumns.VERIFY) {
                        // Keep the interpolation counters as if the cell had been interpolated.
                        access.pregen$setArrayInterpolationCounter(access.pregen$getArrayInterpolationCounter() + 2L);
                        access.pregen$setInterpolationCounter(access.pregen$getInterpolationCounter() + blockCountPerCell);
                        airCells++;
                        skyCells++;
                        continue;
                    }
                    // allNonPositive and allPositive below read the result of this evaluate, so it
                    // must run for every cell that is not skipped as sky.
                    bounds.evaluate(cellY, cellZ, cellMinX, cellMinY, cellMinZ, sx, sy);
                    // Air needs both a non-positive density bound and the aquifer's own proof for
                    // the cell; without the aquifer interface no cell is air.
                    boolean air = !last && airProof != null && bounds.allNonPositive()
                            && airProof.pregen$airAtNonPositiveDensity(cellMinX, cellMinY, cellMinZ, sx, sy);
                    // This is reached for sky cells only in VERIFY mode, where a sky cell that
                    // fails the air proof counts as a failed prediction.
                    if (inSky) {
                        skyCells++;
                        if (!air) {
                            skyFailed++;
                        }
                    }
                    boolean positive = !last && !air && bounds.allPositive();
                    // A positive cell is solid only when no vein can appear in it; if a vein may
                    // appear, a ridge function that is positive across the whole cell still proves
                    // it solid.
                    boolean solid = positive && noVein(plan, cellY, cellZ, cellMinX, cellMinY, cellMinZ, sx, sy);
                    if (positive && !solid && noRidge(plan, cellY, cellZ, cellMinX, cellMinY, cellMinZ, sx, sy)) {
                        solid = true;
                        ridgeFreeCells++;
                    }
                    if (!air && !solid) {
                        // A positive cell that may hold ore takes the vein-only path, unless vein
                        // cells are off or the terrain is void.
                        if (positive && veinCells != null && !voidTerrain) {
                            // Solid cell that may hold ore: only the vein rule is evaluated per block.
                            veinCellCount++;
                            veinCells.pregen$selectCorners(cellY, cellZ);
                            boolean filled = false;
                            // Shift binds more loosely than addition, so this compares the
                            // sections of the cell's bottom and top rows; for example bottom 8 and
                            // sy 8 give 0 and 0, while bottom 12 gives 0 and 1 and is not
                            // bulk-filled.
                            if (plan.opaqueDefault && cellMinY >> 4 == cellMinY + sy - 1 >> 4) {
                                int cellSection = chunk.getSectionIndex(cellMinY);
                                LevelChunkSection sectionOfCell = chunk.getSection(cellSection);
                                // After a successful bulk fill, heightmaps are updated only at the
                                // cell's top row; this is used only when the default block is
                                // opaque to both heightmaps.
                                if (BlockBits.fillAir(sectionOfCell, cellMinX & 0xf, cellMinY & 0xf, cellMinZ & 0xf,
                                        sx, sy, defaultBlock)) {
                                    sectionIndex = cellSection;
                                    section = sectionOfCell;
                                    filled = true;
                                    int top = cellMinY + sy - 1;
                                    for (int xInCell = 0; xInCell < sx; xInCell++) {
                                        int localX = cellMinX + xInCell & 0xf;
                                        for (int zInCell = 0; zInCell < sx; zInCell++) {
                                            int localZ = cellMinZ + zInCell & 0xf;
                                            oceanFloor.update(localX, top, localZ, defaultBlock);
                                            worldSurface.update(localX, top, localZ, defaultBlock);
                                        }
                                    }
                                }
                            }
                            // Only the vein rule is evaluated per block here; a null result means
                            // the default block, which is skipped when the bulk fill already
                            // placed it.
                            for (int yInCell = sy - 1; yInCell >= 0; yInCell--) {
                                int blockY = (minCellY + cellY) * sy + yInCell;
                                int localY = blockY & 0xf;
                                int yIndex = chunk.getSectionIndex(blockY);
                                if (sectionIndex != yIndex) {
                                    sectionIndex = yIndex;
                                    section = chunk.getSection(yIndex);
                                }
                                // Updates run in Y, X, Z order, following the loop nesting, and
                                // each passes the block's fraction within the cell; for example
                                // yInCell 3 of sy 8 gives 0.375.
                                noise.updateForY(blockY, (double) yInCell / sy);
                                for (int xInCell = 0; xInCell < sx; xInCell++) {
                                    int blockX = cellMinX + xInCell;
                                    int localX = blockX & 0xf;
                                    noise.updateForX(blockX, (double) xInCell / sx);
                                    for (int zInCell = 0; zInCell < sx; zInCell++) {
                                        int blockZ = cellMinZ + zInCell;
                                        int localZ = blockZ & 0xf;
                                        noise.updateForZ(blockZ, (double) zInCell / sx);
                                        BlockState blockState = veinRule.calculate(noise);
                                        if (blockState == null) {
                                            if (filled) {
                                                continue;
                                            }
                                            blockState = defaultBlock;
                                        }
                                        // Air is never written, so heightmaps see only non-air
                                        // states.
                                        if (blockState != AIR) {
                                            section.setBlockState(localX, localY, localZ, blockState, false);
                                            oceanFloor.update(localX, blockY, localZ, blockState);
                                            worldSurface.update(localX, blockY, localZ, blockState);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Per-block cells are tallied by why they could not be skipped: the
                            // last cell, a non-positive bound without an air proof, or a positive
                            // bound where veins could not be ruled out.
                            blockCells++;
                            if (last) {
                                lastCells++;
                            } else if (bounds.allNonPositive()) {
                                nonPositiveCells++;
                            } else if (bounds.allPositive()) {
                                solidVeinCells++;
                            }
                            // Selects this cell's corner values before the per-block updates; the
                            // vein-only path selects corners through pregen$selectCorners instead.
                            noise.selectCellYZ(cellY, cellZ);
                            for (int yInCell = sy - 1; yInCell >= 0; yInCell--) {
                                int blockY = (minCellY + cellY) * sy + yInCell;
                                int localY = blockY & 0xf;
                                int yIndex = chunk.getSectionIndex(blockY);
                                if (sectionIndex != yIndex) {
                                    sectionIndex = yIndex;
                                    section = chunk.getSection(yIndex);
                                }
                                double deltaY = (double) yInCell / sy;
                                noise.updateForY(blockY, deltaY);
                                for (int xInCell = 0; xInCell < sx; xInCell++) {
                                    // Equal to cellMinX + xInCell, written out from the chunk
                                    // origin.
                                    int blockX = minBlockX + cellX * sx + xInCell;
                                    int localX = blockX & 0xf;
                                    double deltaX = (double) xInCell / sx;
                                    noise.updateForX(blockX, deltaX);
                                    for (int zInCell = 0; zInCell < sx; zInCell++) {
                                        int blockZ = minBlockZ + cellZ * sx + zInCell;
                                        int localZ = blockZ & 0xf;
                                        double deltaZ = (double) zInCell / sx;
                                        noise.updateForZ(blockZ, deltaZ);
                                        BlockState blockState;
                                        // With aquifer centers, the substance comes from the
                                        // aquifer given the full cached density; a null result
                                        // falls back to the vein rule and then to the default
                                        // block.
                                        if (centers != null) {
                                            blockState = centers.pregen$computeSubstance(noise,
                                                    fullDensity.compute(noise));
                                            if (blockState == null && veinRule != null) {
                                                blockState = veinRule.calculate(noise);
                                            }
                                        } else {
                                            blockState = access.pregen$getInterpolatedState();
                                        }
                                        if (blockState == null) {
                                            blockState = defaultBlock;
                                        }
                                        // In void terrain every block is still computed, so the
                                        // noise state advances, but nothing is written.
                                        if (blockState != AIR && !voidTerrain) {
                                            section.setBlockState(localX, localY, localZ, blockState, false);
                                            oceanFloor.update(localX, blockY, localZ, blockState);
                                            worldSurface.update(localX, blockY, localZ, blockState);
                                            // A fluid position is marked for post-processing only
                                            // when the aquifer asks for fluid updates and the
                                            // written state actually carries a fluid.
                                            if (aquifer.shouldScheduleFluidUpdate()
                                                    && !blockState.getFluidState().isEmpty()) {
                                                scratch.set(blockX, blockY, blockZ);
                                                MinecraftVersion.markPosForPostProcessing(chunk, scratch);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Constant cell: air is left as is, solid takes the default block.
                        access.pregen$setArrayInterpolationCounter(access.pregen$getArrayInterpolationCounter() + 2L);
                        access.pregen$setInterpolationCounter(access.pregen$getInterpolationCounter() + blockCountPerCell);
                        if (air) {
                            airCells++;
                        } else {
                            solidCells++;
                        }
                        // Air cells write nothing, and a solid cell writes blocks only when the
                        // default block is not air and the terrain is not void.
                        if (!air && defaultBlock != AIR && !voidTerrain) {
                            if (plan.opaqueDefault && cellMinY >> 4 == cellMinY + sy - 1 >> 4) {
                                int cellSection = chunk.getSectionIndex(cellMinY);
                                LevelChunkSection sectionOfCell = chunk.getSection(cellSection);
                                if (BlockBits.fillAir(sectionOfCell, cellMinX & 0xf, cellMinY & 0xf, cellMinZ & 0xf,
                                        sx, sy, defaultBlock)) {
                                    sectionIndex = cellSection;
                                    section = sectionOfCell;
                                    int top = cellMinY + sy - 1;
                                    for (int xInCell = 0; xInCell < sx; xInCell++) {
                                        int localX = cellMinX + xInCell & 0xf;
                                        for (int zInCell = 0; zInCell < sx; zInCell++) {
                                            int localZ = cellMinZ + zInCell & 0xf;
                                            oceanFloor.update(localX, top, localZ, defaultBlock);
                                            worldSurface.update(localX, top, localZ, defaultBlock);
                                        }
                                    }
                                    // A successful bulk fill skips the per-block writes; when
                                    // fillAir returns false, the loop below sets every block of
                                    // the cell.
                                    continue;
                                }
                            }
                            // Fallback fill: the default block is written at each position, and
                            // the cached section is switched when a row crosses a section
                            // boundary.
                            for (int yInCell = sy - 1; yInCell >= 0; yInCell--) {
                                int blockY = (minCellY + cellY) * sy + yInCell;
                                int localY = blockY & 0xf;
                                int yIndex = chunk.getSectionIndex(blockY);
                                if (sectionIndex != yIndex) {
                                    sectionIndex = yIndex;
                                    section = chunk.getSection(yIndex);
                                }
                                for (int xInCell = 0; xInCell < sx; xInCell++) {
                                    int localX = cellMinX + xInCell & 0xf;
                                    for (int zInCell = 0; zInCell < sx; zInCell++) {
                                        int localZ = cellMinZ + zInCell & 0xf;
                                        section.setBlockState(localX, localY, localZ, defaultBlock, false);
                                        oceanFloor.update(localX, blockY, localZ, defaultBlock);
                                        worldSurface.update(localX, blockY, localZ, defaultBlock);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            noise.swapSlices();
        }

        // The exact levels are cleared after interpolation stops, so later uses of this noise
        // chunk do not see this chunk's sky levels.
        noise.stopInterpolation();
        if (cornerCells != null) {
            cornerCells.pregen$setExactLevels(null);
        }
        // The failed count is added only when it is non-zero.
        SkyColumns.CELLS.add(skyCells);
        if (skyFailed > 0) {
            SkyColumns.FAILED.add(skyFailed);
        }

        AIR_CELLS.add(airCells);
        SOLID_CELLS.add(solidCells);
        BLOCK_CELLS.add(blockCells);
        NON_POSITIVE_BLOCK_CELLS.add(nonPositiveCells);
        SOLID_BLOCK_CELLS.add(solidVeinCells);
        LAST_BLOCK_CELLS.add(lastCells);
        RIDGE_FREE_CELLS.add(ridgeFreeCells);
        VEIN_CELLS.add(veinCellCount);
        return chunk;
    }

    /** True when no ore vein can appear in the cell: outside the vein height range or below the toggle threshold. */
    private static boolean noVein(Plan plan, int cellY, int cellZ, int minX, int minY, int minZ, int width,
            int height) {
        // For example, with veins on, minY = 48 and height = 8, the cell spans 48 to 55, which
        // overlaps the range. Without a toggle bound a vein cannot be ruled out, so the result is
        // false.
        if (plan.veins && minY <= VEIN_MAX_Y && minY + height - 1 >= VEIN_MIN_Y) {
            if (plan.veinToggle == null) {
                return false;
            }
            plan.veinToggle.evaluate(cellY, cellZ, minX, minY, minZ, width, height);
            return plan.veinToggle.maxAbs() < VEIN_THRESHOLD;
        }
        // Also reached when the rule list has no vein rule.
        return true;
    }

    /** True when the vein ridge function is positive over the whole cell. */
    private static boolean noRidge(Plan plan, int cellY, int cellZ, int minX, int minY, int minZ, int width,
            int height) {
        // Without a ridge bound nothing is proven, so the cell stays on the per-block path.
        if (plan.veinRidged == null) {
            return false;
        }
        plan.veinRidged.evaluate(cellY, cellZ, minX, minY, minZ, width, height);
        return plan.veinRidged.allPositive();
    }

    /**
     * Holds the density bounds and rule pieces that fill needs, built once per call by of.
     */
    private record Plan(DensityBounds bounds, boolean veins, DensityBounds veinToggle, DensityBounds veinRidged,
            boolean aquiferRule, DensityFunction fullDensity, NoiseChunk.BlockStateFiller veinRule, boolean veinOnly,
            boolean opaqueDefault) {
        /** Check every prerequisite, or return null for the caller to run the standard loop. */
        static Plan of(NoiseChunkAccessor access, RandomState state, BlockState defaultBlock) {
            // The bulk fill relies on this: a single heightmap update at a cell's top row stands
            // for the whole cell only if the default block is opaque to both heightmaps.
            boolean opaqueDefault = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(defaultBlock)
                    && Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(defaultBlock);
            // Only a material rule list with one or two fillers is accepted; every other shape
            // returns null.
            if (access.pregen$getBlockStateRule() instanceof MaterialRuleList rules) {
                int fillers = rules.materialRuleList().length;
                if (fillers >= 1 && fillers <= 2) {
                    List<?> caches = access.pregen$getCellCaches();
                    // The last cell cache must expose a noise filler, and that filler must be
                    // recognised as a sum with the beardifier, or the bounds do not apply.
                    if (!caches.isEmpty() && caches.get(caches.size() - 1) instanceof CacheAllInCellAccessor cache) {
                        DensityFunction density = cache.pregen$getNoiseFiller();
                        if (!DensityBounds.isSumWith(density, access.pregen$getBeardifier())) {
                            return null;
                        }
                        DensityBounds bounds = DensityBounds.compile(density, access.pregen$getBlender());
                        DensityBounds veinToggle = null;
                        DensityBounds veinRidged = null;
                        // The second filler is recognised as the ore vein rule by its lambda class
                        // name prefix.
                        boolean veinLambda = fillers == 2 && rules.materialRuleList()[1].getClass().getName()
                                .startsWith(OreVeinifier.class.getName() + "$$Lambda");
                        if (fillers == 2) {
                            // Wrapping must not add interpolators or cell caches, otherwise the bounds are not used.
                            int interpolators = access.pregen$getInterpolators().size();
                            int cellCaches = caches.size();
                            DensityFunction toggle = state.router().veinToggle().mapAll(access::pregen$wrap);
                            if (access.pregen$getInterpolators().size() == interpolators
                                    && access.pregen$getCellCaches().size() == cellCaches) {
                                veinToggle = DensityBounds.compile(toggle, access.pregen$getBlender());
                            }
                            if (veinLambda && FastNoiseFill.RIDGE_BOUNDS_ENABLED) {
                                DensityFunction ridged = state.router().veinRidged().mapAll(access::pregen$wrap);
                                if (access.pregen$getInterpolators().size() == interpolators
                                        && access.pregen$getCellCaches().size() == cellCaches) {
                                    veinRidged = DensityBounds.compile(ridged, access.pregen$getBlender());
                                }
                            }
                        }
                        NoiseChunk.BlockStateFiller first = rules.materialRuleList()[0];
                        // The first filler is recognised as the aquifer rule when it is a lambda
                        // class from NoiseChunk.
                        boolean aquiferRule = first.getClass().getName()
                                .startsWith(NoiseChunk.class.getName() + "$$Lambda");
                        // The cache itself serves as the full density that the per-block path
                        // passes to the aquifer.
                        DensityFunction function = (DensityFunction) cache;
                        NoiseChunk.BlockStateFiller filler = fillers == 2 ? rules.materialRuleList()[1] : null;
                        // The vein-only path needs both lambdas: the aquifer rule first and the
                        // ore vein rule second.
                        boolean veinOnly = aquiferRule && veinLambda;
                        return new Plan(bounds, fillers == 2, veinToggle, veinRidged, aquiferRule, function, filler,
                                veinOnly, opaqueDefault);
                    }
                    return null;
                }
                return null;
            }
            return null;
        }
    }
}
