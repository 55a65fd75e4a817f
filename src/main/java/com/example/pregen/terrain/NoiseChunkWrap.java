package com.example.pregen.terrain;

import com.example.pregen.mixin.Cache2DMarker;
import com.example.pregen.mixin.CacheAllInCellAccessor;
import com.example.pregen.mixin.CacheOnceMarker;
import com.example.pregen.mixin.FlatCacheAccessor;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;

/**
 * Memoised wrapping of density functions per NoiseChunk: a shared sub-graph (a holder or a spline)
 * is walked and wrapped once, and later visits take the same result.
 */
public final class NoiseChunkWrap {
    /** Set fastpregen.noiseChunkWrap=false to disable. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.noiseChunkWrap", "true"));

    private NoiseChunkWrap() { }

    /** The result this visitor already gave for the input, or null (always null for a visitor that is no Memo). */
    public static Object known(DensityFunction.Visitor visitor, Object input) {
        return visitor instanceof Memo memo ? memo.results.get(input) : null;
    }

    public static void remember(DensityFunction.Visitor visitor, Object input, Object result) {
        if (visitor instanceof Memo memo) memo.results.put(input, result);
    }

    /** The inputs a 26.2 recursive visitor memoises: the ones the 26.1 hooks memoise. */
    public static boolean memoized(DensityFunction input) {
        return input instanceof DensityFunctions.HolderHolder || input instanceof DensityFunctions.Spline;
    }

    /** Functions the chunk already made (its caches and interpolators): wrapping returns them unchanged. */
    public static boolean bypassesLookup(DensityFunction function) {
        return function instanceof NoiseChunk.NoiseInterpolator || function instanceof Cache2DMarker
                || function instanceof CacheOnceMarker || function instanceof FlatCacheAccessor
                || function instanceof CacheAllInCellAccessor || function instanceof ColumnCachedDensity;
    }

    /** One chunk's wrap visitor with its results by input identity. */
    public static final class Memo implements DensityFunction.Visitor {
        private final DensityFunction.Visitor wrap;
        private final Map<Object, Object> results = new IdentityHashMap<>();

        public Memo(DensityFunction.Visitor wrap) {
            this.wrap = wrap;
        }

        @Override
        public DensityFunction apply(DensityFunction function) {
            return wrap.apply(function);
        }
    }
}
