package com.example.pregen.mixin;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Internal accessors the pregeneration fast path needs on a vanilla {@link NoiseChunk}: the interpolator and cache
 * lists, the block state rule, the beardifier and blender, the cell geometry, the interpolation counters, and the
 * wrapping and interpolated-state methods.
 */
@Mixin(NoiseChunk.class)
public interface NoiseChunkAccessor {

    @Accessor("interpolators")
    List<NoiseChunk.NoiseInterpolator> pregen$getInterpolators();

    /**
     * The element type is left open because the cache classes are private to NoiseChunk.
     * Cache2DMarker and CacheOnceMarker make them recognisable.
     */
    @Accessor("cellCaches")
    List<?> pregen$getCellCaches();

    @Accessor("blockStateRule")
    NoiseChunk.BlockStateFiller pregen$getBlockStateRule();

    @Accessor("beardifier")
    DensityFunctions.BeardifierOrMarker pregen$getBeardifier();

    @Accessor("blender")
    Blender pregen$getBlender();

    /**
     * Cell width and height are in blocks. BeardifierMixin passes both to CellBeards.
     */
    @Accessor("cellWidth")
    int pregen$getCellWidth();

    @Accessor("cellHeight")
    int pregen$getCellHeight();

    @Accessor("cellCountXZ")
    int pregen$getCellCountXZ();

    /**
     * These are the block coordinates of the current cell's corner, as read by BeardifierMixin.
     */
    @Accessor("cellStartBlockX")
    int pregen$getCellStartBlockX();

    @Accessor("cellStartBlockY")
    int pregen$getCellStartBlockY();

    @Accessor("cellStartBlockZ")
    int pregen$getCellStartBlockZ();

    /**
     * Caches compare their stored counter with this one to tell a new position. Setting it changes
     * which cached values count as current.
     */
    @Accessor("interpolationCounter")
    long pregen$getInterpolationCounter();

    @Accessor("interpolationCounter")
    void pregen$setInterpolationCounter(long counter);

    /**
     * This is the counterpart of the interpolation counter, used for array fills.
     */
    @Accessor("arrayInterpolationCounter")
    long pregen$getArrayInterpolationCounter();

    @Accessor("arrayInterpolationCounter")
    void pregen$setArrayInterpolationCounter(long counter);

    /** The wrapping the NoiseChunk applies to a density function handed to it. */
    @Invoker("wrap")
    net.minecraft.world.level.levelgen.DensityFunction pregen$wrap(net.minecraft.world.level.levelgen.DensityFunction f);

    /**
     * This is vanilla's block state for the current position after interpolation, through the
     * block state rule.
     */
    @Invoker("getInterpolatedState")
    BlockState pregen$getInterpolatedState();
}
