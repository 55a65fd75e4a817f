package com.example.pregen.terrain;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.NoiseRouter;

/**
 * Router inputs evaluated once per position, which need no per-position cache. No input is marked
 * yet: of returns the router as it is, so the router a NoiseChunk wraps is always Minecraft's.
 */
public final class OnceInputs {
    /** Set fastpregen.onceInputs=false to disable. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.onceInputs", "true"));
    /** Inputs marked. */
    public static final LongAdder MARKED = new LongAdder();

    private OnceInputs() { }

    /** A router equivalent to the given one. */
    public static NoiseRouter of(NoiseRouter router) {
        return router;
    }
}
