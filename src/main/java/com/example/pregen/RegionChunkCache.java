/*
 * Maps chunk positions in a square window to slots of a flat array, so a chunk fetched once is
 * read again by index. Call slot first; get and put take only its non-negative results.
 */
package com.example.pregen;

import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The chunks one WorldGenRegion fetched in a small window around its centre, so repeated
 * getChunk calls skip the holder lookup. Used by the one thread working on that region.
 */
public final class RegionChunkCache {
    /** Chunks up to this far from the centre (on either axis) have a slot. */
    static final int RADIUS = 2;
    /**
     * With RADIUS 2 the window is 5 by 5, which gives 25 slots.
     */
    private static final int SIDE = RADIUS * 2 + 1;

    /** No slot for any position. */
    public static final RegionChunkCache NONE = new RegionChunkCache(0, 0, 0);

    private final int minX;
    private final int minZ;
    private final ChunkAccess[] chunks;

    private RegionChunkCache(int minX, int minZ, int size) {
        this.minX = minX;
        this.minZ = minZ;
        this.chunks = new ChunkAccess[size];
    }

    public static RegionChunkCache around(int centerChunkX, int centerChunkZ) {
        return new RegionChunkCache(centerChunkX - RADIUS, centerChunkZ - RADIUS, SIDE * SIDE);
    }

    /** The slot of the chunk, or -1 outside the window. */
    public int slot(int chunkX, int chunkZ) {
        int dx = chunkX - minX, dz = chunkZ - minZ;
        // An empty array, as in NONE, gives -1 for every position.
        if (chunks.length == 0 || dx < 0 || dx >= SIDE || dz < 0 || dz >= SIDE) return -1;
        // For example, around(10, 20) starts at (8, 18); chunk (9, 22) gets 1 * 5 + 4 = 9, and
        // chunk (13, 20) is outside because dx is 5.
        return dx * SIDE + dz;
    }

    /** Null while the slot is empty. */
    public ChunkAccess get(int slot) {
        return chunks[slot];
    }

    public void put(int slot, ChunkAccess chunk) {
        chunks[slot] = chunk;
    }
}
