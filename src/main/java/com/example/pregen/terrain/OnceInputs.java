package com.example.pregen.terrain;

import com.example.pregen.mixin.MarkerAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;

/**
 * Router inputs evaluated once per position, which need no per-position cache: a cache-once marker
 * that the whole router reaches from one place only. A marker reached from two places keeps its cache.
 */
public final class OnceInputs {
    /** Set fastpregen.onceInputs=false to disable. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.onceInputs", "true"));
    /** Inputs marked. */
    public static final LongAdder MARKED = new LongAdder();

    private OnceInputs() { }

    /**
     * A router equivalent to the given one, in which each input evaluated once is given without its
     * cache-once marker, so the NoiseChunk that wraps it builds no cache for that input.
     */
    public static NoiseRouter of(NoiseRouter router) {
        // Counted by equality, as the NoiseChunk's wrap looks its caches up: equal markers share one.
        Map<DensityFunction, Integer> places = new HashMap<>();
        router.mapAll(function -> {
            if (cached(function) != null) places.merge(function, 1, Integer::sum);
            return function;
        });
        return router.mapAll(function -> {
            DensityFunction input = cached(function);
            // A marker whose inside lost a marker is no longer among those counted, and keeps its own.
            if (input == null || places.getOrDefault(function, 0) != 1) return function;
            MARKED.increment();
            return input;
        });
    }

    /** What a cache-once marker caches (the factory makes an equal marker around it), or null for any other function. */
    private static DensityFunction cached(DensityFunction function) {
        return function instanceof MarkerAccessor marker
                && function.equals(DensityFunctions.cacheOnce(marker.pregen$getWrapped())) ? marker.pregen$getWrapped() : null;
    }
}
