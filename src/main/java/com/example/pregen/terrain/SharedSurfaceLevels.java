package com.example.pregen.terrain;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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

    /** Few at a time; matched by router identity (a router's own hash walks its whole graph). */
    private static final List<SharedSurfaceLevels> OPEN = new CopyOnWriteArrayList<>();

    private final NoiseRouter router;
    private final Long2IntMap levels = Long2IntMaps.synchronize(new Long2IntOpenHashMap());

    private SharedSurfaceLevels(NoiseRouter router) {
        this.router = router;
    }

    public static SharedSurfaceLevels open(RandomState random) {
        SharedSurfaceLevels levels = new SharedSurfaceLevels(random.router());
        OPEN.add(levels);
        return levels;
    }

    /** Accepts null (nothing was opened). */
    public static void close(SharedSurfaceLevels levels) {
        if (levels != null) OPEN.remove(levels);
    }

    /** The store open for this router, or null. */
    public static SharedSurfaceLevels of(NoiseRouter router) {
        for (SharedSurfaceLevels levels : OPEN) if (levels.router == router) return levels;
        return null;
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
