package com.example.pregen.terrain;

/** Marks the current thread as running the pregen's fused terrain steps; nestable. */
public final class TerrainGenerationContext implements AutoCloseable {
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private final int[] depth;

    private TerrainGenerationContext(int[] depth) {
        this.depth = depth;
    }

    public static boolean isActive() {
        return DEPTH.get()[0] > 0;
    }

    /** Use in try-with-resources; close on the same thread. */
    public static TerrainGenerationContext enter() {
        int[] depth = DEPTH.get();
        depth[0]++;
        return new TerrainGenerationContext(depth);
    }

    @Override
    public void close() {
        depth[0]--;
    }
}
