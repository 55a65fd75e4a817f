package com.example.pregen.terrain;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Preliminary surface levels by packed column, shared by every NoiseChunk of one router (without
 * blending) while a run keeps it open. Thread-safe: the server's own NoiseChunks use it too.
 */
public final class SharedSurfaceLevels {
    /** Set fastpregen.sharedSurfaceLevels=false to disable. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.sharedSurfaceLevels", "true"));
    /** Levels answered from the store. */
    public static final LongAdder TAKEN = new LongAdder();

    private static final Map<NoiseRouter, SharedSurfaceLevels> OPEN = new ConcurrentHashMap<>();

    private final NoiseRouter router;
    private final Long2IntMap levels = Long2IntMaps.synchronize(new Long2IntOpenHashMap());

    private SharedSurfaceLevels(NoiseRouter router) {
        this.router = router;
    }

    public static SharedSurfaceLevels open(RandomState random) {
        return OPEN.computeIfAbsent(random.router(), SharedSurfaceLevels::new);
    }

    /** Accepts null (nothing was opened). */
    public static void close(SharedSurfaceLevels levels) {
        if (levels != null) OPEN.remove(levels.router, levels);
    }

    /** The store open for this router (matched by identity), or null. */
    public static SharedSurfaceLevels of(NoiseRouter router) {
        SharedSurfaceLevels levels = OPEN.get(router);
        return levels != null && levels.router == router ? levels : null;
    }

    /** The remembered level, or null when unknown. */
    public Integer known(long column) {
        synchronized (levels) {
            if (!levels.containsKey(column)) return null;
            TAKEN.increment();
            return levels.get(column);
        }
    }

    public void remember(long column, int level) {
        levels.put(column, level);
    }
}
