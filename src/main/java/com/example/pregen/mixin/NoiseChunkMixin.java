/*
 * Speeds up noise filling in a NoiseChunk by hooking its constructor, its density function
 * wrapping and its column fills. At construction it decides whether border columns may be shared
 * through SharedCorners. It also swaps the constructor's mapAll visitors for a per-chunk memo, and
 * may set up shared preliminary surface levels. During fillSlice each column is computed only up
 * to an optional per-corner level limit held in pregen$exactLevels, and the rest of the column is
 * set to NaN. The corner, memo, OnceInputs and column-cache shortcuts apply only while
 * TerrainGenerationContext is active, but surface-level sharing does not check it.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.CellBeards;
import com.example.pregen.terrain.ColumnCachedDensity;
import com.example.pregen.terrain.CornerLevels;
import com.example.pregen.terrain.NoiseChunkCells;
import com.example.pregen.terrain.NoiseChunkWrap;
import com.example.pregen.terrain.OnceInputs;
import com.example.pregen.terrain.SharedCorners;
import com.example.pregen.terrain.SharedSurfaceLevels;
import com.example.pregen.terrain.TerrainGenerationContext;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Terrain shortcuts for the noise chunk: shared corner columns, partial
 * column fills, memoized density function wrapping and shared preliminary
 * surface levels.
 */
@Mixin(NoiseChunk.class)
public abstract class NoiseChunkMixin implements NoiseChunkCells {
    @Shadow @Final int firstNoiseX;
    @Shadow @Final int firstNoiseZ;

    @Shadow @Final private int firstCellX;
    @Shadow @Final private int firstCellZ;
    @Shadow @Final private int cellWidth;
    @Shadow @Final private int cellCountXZ;
    @Shadow @Final private int cellHeight;
    @Shadow @Final private int cellNoiseMinY;
    @Shadow @Final private List<NoiseChunk.NoiseInterpolator> interpolators;
    @Shadow private int cellStartBlockX;
    @Shadow private int cellStartBlockY;
    @Shadow private int cellStartBlockZ;
    @Shadow private long arrayInterpolationCounter;
    @Shadow private long interpolationCounter;
    @Shadow private int inCellY;
    @Shadow private int arrayIndex;

    /**
     * Non-null only for a 16-block-wide chunk with no blending and no structure pieces, built in
     * pregen$shareCorners; while it is null every column is filled locally.
     */
    @Unique private SharedCorners pregen$corners;

    @Shadow
    private DensityFunction wrapNew(DensityFunction function) {
        throw new AssertionError();
    }

    /**
     * Moves every interpolator to cell (y, z) and sets the cell's block start from it; e.g. with
     * cellNoiseMinY -8, cellHeight 8 and y 2, cellStartBlockY is (2 - 8) * 8 = -48. Raising
     * arrayInterpolationCounter changes the value that counter-keyed caches compare, so values
     * from the previous cell are not reused.
     */
    @Override
    public void pregen$selectCorners(int y, int z) {
        for (NoiseChunk.NoiseInterpolator interpolator : interpolators) {
            ((NoiseInterpolatorAccessor) interpolator).pregen$selectCellYZ(y, z);
        }
        this.cellStartBlockY = (y + cellNoiseMinY) * cellHeight;
        this.cellStartBlockZ = (firstCellZ + z) * cellWidth;
        this.arrayInterpolationCounter += 2L;
    }

    @Unique private NoiseChunkWrap.Memo pregen$memo;
    /**
     * True when there is no blending and no structure piece affects the
     * beardifier of this chunk.
     */
    @Unique private boolean pregen$plain;

    /**
     * Per-corner count of levels to compute, written through pregen$setExactLevels and read in
     * pregen$fillCornerColumn with cellCountXZ + 1 entries per X row; null means every column is
     * filled in full.
     */
    @Unique private int[] pregen$exactLevels;

    @Unique private CornerLevels pregen$cornerLevels;

    @Override
    public boolean pregen$plain() {
        return pregen$plain;
    }

    @Override
    public void pregen$setExactLevels(int[] exactLevels) {
        this.pregen$exactLevels = exactLevels;
    }

    /**
     * Set in pregen$mapRouter only when surface-level sharing is enabled and the chunk has no
     * blending; null turns off both surface-level hooks below.
     */
    @Unique private SharedSurfaceLevels pregen$levels;

    /**
     * Positions the chunk at the bottom of the given corner level and
     * advances the interpolation counter so caches see a new position.
     */
    @Override
    public DensityFunction.FunctionContext pregen$atCornerLevel(int level) {
        // For example, level 3 with cellNoiseMinY -8 and cellHeight 8 gives (3 - 8) * 8 = -40, the
        // bottom block of that level.
        this.cellStartBlockY = (level + this.cellNoiseMinY) * this.cellHeight;
        this.interpolationCounter++;
        this.inCellY = 0;
        // With inCellY 0 the context sits on the level's bottom block, and arrayIndex points at
        // the level's slot for functions that read by array index.
        this.arrayIndex = level;
        return (NoiseChunk) (Object) this;
    }

    /**
     * Fills only the lowest {@code surface} levels of the column and marks
     * the rest as NaN; a full column goes through the normal fill.
     */
    @Unique
    private void pregen$fillLevels(NoiseChunk.NoiseInterpolator interpolator, double[] values,
                                   DensityFunction.ContextProvider context, int surface) {
        // A surface at or above the column length skips nothing, so the interpolator's own fill
        // runs unchanged.
        if (surface >= values.length) {
            interpolator.fillArray(values, context);
            return;
        }
        if (surface > 0) {
            // CornerLevels is created on the first partial fill in this chunk and reused for every
            // later column.
            if (this.pregen$cornerLevels == null) {
                this.pregen$cornerLevels = new CornerLevels(this);
            }
            // The noise filler runs directly on a shorter array, through the context that yields
            // the first surface levels, and its values are copied into the bottom of values.
            double[] lowest = new double[surface];
            ((NoiseInterpolatorAccessor) interpolator).pregen$getNoiseFiller()
                    .fillArray(lowest, pregen$cornerLevels.first(surface));
            System.arraycopy(lowest, 0, values, 0, surface);
        }
        // Levels from surface upward become NaN, and with surface 0 the whole column is NaN; for a
        // 49-entry column and surface 12, entries 0 to 11 hold noise and 12 to 48 hold NaN.
        Arrays.fill(values, surface, values.length, Double.NaN);
    }

    @Unique
    private static boolean pregen$shortcuts() {
        // All three must hold: the wrap switch, an active terrain generation context and the
        // compatibility check.
        return NoiseChunkWrap.enabled && TerrainGenerationContext.isActive() && WorldgenCompat.noiseChunkWrapAllowed();
    }

    @Unique
    private DensityFunction.Visitor pregen$memoized(DensityFunction.Visitor wrap) {
        if (!pregen$shortcuts()) {
            return wrap;
        }
        // The memo wraps the first visitor passed in, and later calls return that same memo
        // whatever visitor they pass.
        if (this.pregen$memo == null) {
            this.pregen$memo = new NoiseChunkWrap.Memo(wrap);
        }
        return this.pregen$memo;
    }

    /**
     * Corner columns are shared only for full 16-block chunks without
     * blending or structure pieces, while our terrain generation is active.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$shareCorners(int cellCountXZ, RandomState random, int firstNoiseX, int firstNoiseZ, NoiseSettings noise, DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings, Aquifer.FluidPicker fluidPicker, Blender blender, CallbackInfo ci) {
        // plain is computed for every chunk, even one that shares no corners. A beardifier that is
        // not a BeardifierAccessor counts as having no pieces here.
        this.pregen$plain = blender == Blender.empty() && (!(beardifier instanceof BeardifierAccessor structures) || CellBeards.none(structures));
        // The chunk must be exactly 16 blocks across, e.g. 4 cells of 4 blocks, because the border
        // tests in pregen$fillCornerColumn place the far edge 16 blocks from the first cell.
        if (cellCountXZ * this.cellWidth != 16 || blender != Blender.empty() || !TerrainGenerationContext.isActive()) {
            return;
        }
        // Unlike plain, sharing also requires a BeardifierAccessor with no pieces and the
        // fast-fill compatibility check.
        if (beardifier instanceof BeardifierAccessor pieces && CellBeards.none(pieces) && WorldgenCompat.fastNoiseFillAllowed()) {
            this.pregen$corners = SharedCorners.of(random);
        }
    }

    @Redirect(
            method = "fillSlice",
            require = 0,
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/levelgen/NoiseChunk$NoiseInterpolator;fillArray([DLnet/minecraft/world/level/levelgen/DensityFunction$ContextProvider;)V")
    )
    private void pregen$fillCornerColumn(final NoiseChunk.NoiseInterpolator interpolator, final double[] values, final DensityFunction.ContextProvider context) {
        SharedCorners corners = this.pregen$corners;
        final int x = this.cellStartBlockX;
        final int z = this.cellStartBlockZ;
        // exact is indexed by the column's cell offset from the chunk's first cell, X-major with
        // cellCountXZ + 1 entries per row. With 4 cells per side, offsets X 2 and Z 3 read entry 2
        // * 5 + 3 = 13, and the result is capped at the column length.
        int[] exact = this.pregen$exactLevels;
        // Number of levels to compute for this column, indexed by corner position.
        final int surface = exact == null ? values.length
                : Math.min(values.length, exact[(cellStartBlockX / cellWidth - this.firstCellX) * (cellCountXZ + 1) + cellStartBlockZ / cellWidth - this.firstCellZ]);
        // Columns on the chunk border are shared with neighbouring chunks.
        boolean cornerX = x == this.firstCellX * cellWidth || x == this.firstCellX * cellWidth + 16;
        // Both tests measure from the first cell's block position, so a border column sits at
        // offset 0 or 16 on that axis.
        boolean cornerZ = z == this.firstCellZ * cellWidth || z == this.firstCellZ * cellWidth + 16;
        // Interior columns, and every column when sharing is off, take the local partial fill.
        if (corners == null || !cornerX && !cornerZ) {
            pregen$fillLevels(interpolator, values, context, surface);
            return;
        }
        // The interpolator's index and the interpolator count tell which of the column's arrays
        // this is. 4 is passed for a column on both borders and 2 for a column on one border, and
        // the lambda runs the same partial fill locally.
        corners.fill(x, z, this.interpolators.indexOf(interpolator), this.interpolators.size(),
                cornerX && cornerZ ? 4 : 2, values, surface,
                () -> pregen$fillLevels(interpolator, values, context, surface));
    }

    /**
     * Functions that need no cache lookup are wrapped directly.
     */
    @Inject(method = "wrap", at = @At("HEAD"), cancellable = true)
    private void pregen$wrapWithoutLookup(final DensityFunction densityFunction, final CallbackInfoReturnable<DensityFunction> cir) {
        // The result still comes from wrapNew, so the column-cache hook on wrapNew also applies to
        // it.
        if (NoiseChunkWrap.bypassesLookup(densityFunction) && pregen$shortcuts()) {
            cir.setReturnValue(this.wrapNew(densityFunction));
        }
    }

    @Redirect(
            method = {"<init>", "cachedClimateSampler"}, require = 0,
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/levelgen/DensityFunction;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/DensityFunction;")
    )
    private DensityFunction pregen$mapFunction(DensityFunction f, DensityFunction.Visitor v) {
        // Covers the mapAll calls in the constructor and in cachedClimateSampler, so both map
        // through the same per-chunk memo when the shortcuts are on.
        return f.mapAll(pregen$memoized(v));
    }

    @Redirect(
            method = "<init>", require = 0,
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/levelgen/NoiseRouter;mapAll(Lnet/minecraft/world/level/levelgen/DensityFunction$Visitor;)Lnet/minecraft/world/level/levelgen/NoiseRouter;")
    )
    private NoiseRouter pregen$mapRouter(NoiseRouter router, DensityFunction.Visitor v) {
        // Surface levels are shared only without blending.
        if (SharedSurfaceLevels.enabled && ((NoiseChunkAccessor) this).pregen$getBlender() == Blender.empty()) {
            // The blender is read through the accessor, so this relies on the constructor having
            // stored it before the router is mapped.
            this.pregen$levels = SharedSurfaceLevels.of(router);
        }
        // OnceInputs wraps the router only when its switch and the shortcuts are both on; the
        // surface-level setup above does not depend on the shortcuts.
        return (OnceInputs.enabled && pregen$shortcuts() ? OnceInputs.of(router) : router).mapAll(pregen$memoized(v));
    }

    @Inject(method = "computePreliminarySurfaceLevel", require = 0, at = @At("HEAD"), cancellable = true)
    private void pregen$knownSurfaceLevel(long column, CallbackInfoReturnable<Integer> callbackInfo) {
        SharedSurfaceLevels levels = this.pregen$levels;
        if (levels == null) {
            return;
        }
        Integer level = levels.known(column);
        // A known level cancels the computation and is returned; otherwise the normal computation
        // runs and the RETURN hook below stores its result.
        if (level != null) {
            callbackInfo.setReturnValue(level);
        }
    }

    @Inject(method = "computePreliminarySurfaceLevel", require = 0, at = @At("RETURN"))
    private void pregen$rememberSurfaceLevel(long column, CallbackInfoReturnable<Integer> callbackInfo) {
        SharedSurfaceLevels levels = this.pregen$levels;
        if (levels != null) {
            // Only computed results reach this hook, because a HEAD cancellation returns before
            // the method's own return.
            levels.remember(column, callbackInfo.getReturnValueI());
        }
    }

    /**
     * Wrapped shifted noises that are constant per column get a column cache.
     */
    @Inject(method = "wrapNew", at = @At("RETURN"), cancellable = true)
    private void pregen$cacheColumnConstant(final DensityFunction densityFunction, final CallbackInfoReturnable<DensityFunction> cir) {
        final DensityFunction wrapped = cir.getReturnValue();
        // Only wrapped results that are shifted noises are considered, and only while generation
        // is active and fast filling is allowed.
        if (wrapped instanceof ShiftedNoiseAccessor && TerrainGenerationContext.isActive() && WorldgenCompat.fastNoiseFillAllowed()) {
            // The column origin is the chunk's first noise position in blocks; QuartPos.toBlock
            // multiplies by 4, so firstNoiseX 32 gives block 128.
            final DensityFunction column = ColumnCachedDensity.wrapIfColumnConstant(wrapped, QuartPos.toBlock(this.firstNoiseX), QuartPos.toBlock(this.firstNoiseZ));
            // The return value is replaced only when a different object comes back.
            if (column != wrapped) {
                cir.setReturnValue(column);
            }
        }
    }
}
