package com.example.pregen;

/**
 * Splits a centred area into square tiles of batchSizeBlocks; each tile that holds chunks to
 * generate is one batch.
 */
final class ChunkBatchPlan {
    private final int batchSizeBlocks;
    private final Axis x;
    private final Axis z;
    private final int tilesPerAxis;
    private final Shape shape;
    private final int centerX;
    private final int centerZ;
    private final long radiusSquared;
    private final int totalChunks;
    private final int totalBatches;
    /**
     * Whether a one-chunk ring around the grid is generated too; the ring widens the
     * outer tiles by one chunk.
     */
    private volatile boolean ring;
    /**
     * Batch count with the ring on; -1 means not yet counted for the current ring setting. Racing
     * threads may both count, but they get the same number.
     */
    private volatile int ringBatches = -1;

    enum Shape { SQUARE, CIRCLE }

    ChunkBatchPlan(int worldSizeBlocks, int batchSizeBlocks) {
        this(worldSizeBlocks, batchSizeBlocks, 0, 0);
    }

    ChunkBatchPlan(int worldSizeBlocks, int batchSizeBlocks, int centerBlockX, int centerBlockZ) {
        this(worldSizeBlocks, batchSizeBlocks, centerBlockX, centerBlockZ, Shape.SQUARE);
    }

    ChunkBatchPlan(int worldSizeBlocks, int batchSizeBlocks, int centerBlockX, int centerBlockZ, Shape shape) {
        if (worldSizeBlocks <= 0 || batchSizeBlocks <= 0)
            throw new IllegalArgumentException("World and batch sizes must be positive");

        this.batchSizeBlocks = batchSizeBlocks;
        this.x = Axis.around(centerBlockX, worldSizeBlocks);
        this.z = Axis.around(centerBlockZ, worldSizeBlocks);
        // Ceiling of world over batch size: 1000 and 256 give floorDiv(999, 256) + 1 = 4 tiles.
        this.tilesPerAxis = Math.floorDiv(worldSizeBlocks - 1, batchSizeBlocks) + 1;
        this.shape = shape;
        this.centerX = centerBlockX;
        this.centerZ = centerBlockZ;
        // Integer half, so a world size of 1001 gives a radius of 500.
        long radius = worldSizeBlocks / 2;
        this.radiusSquared = radius * radius;
        if (shape == Shape.SQUARE) {
            // multiplyExact throws ArithmeticException rather than wrap on overflow.
            this.totalChunks = Math.multiplyExact(x.chunks(), z.chunks());
            this.totalBatches = Math.multiplyExact(tilesPerAxis, tilesPerAxis);
        } else {
            // Summed row by row in long arithmetic, then checked to fit an int.
            long chunks = 0;
            for (int cz = z.minChunk(); cz < z.maxChunkExclusive(); cz++)
                chunks += rowChunks(cz, x.minChunk(), x.maxChunkExclusive());
            // Throws ArithmeticException if the circle holds more chunks than an int can count, before
            // the tiles of such an area are counted.
            totalChunks = Math.toIntExact(chunks);
            int batches = 0;
            for (int tx = 0; tx < tilesPerAxis; tx++)
                for (int tz = 0; tz < tilesPerAxis; tz++)
                    if (areaChunks(tile(tx, tz)) > 0) batches++;
            totalBatches = batches;
        }
    }

    Shape shape() {
        return shape;
    }

    /** Switches the one-chunk ring on or off. */
    void coverRing(boolean cover) {
        ring = cover;
        // Tile edges change with the ring, so the cached count must be recounted.
        ringBatches = -1;
    }

    boolean coversRing() {
        return ring;
    }

    /** Whether a chunk lies outside the grid but touches it, diagonals included. */
    boolean inRing(int chunkX, int chunkZ) {
        // Grid chunks are never ring chunks.
        if (containsChunk(chunkX, chunkZ)) return false;
        for (int dz = -1; dz <= 1; dz++)
            for (int dx = -1; dx <= 1; dx++)
                if ((dx != 0 || dz != 0) && containsChunk(chunkX + dx, chunkZ + dz)) return true;
        return false;
    }

    /** Whether a chunk is generated at all: inside the grid, or a ring chunk beyond the edge. */
    boolean generates(int chunkX, int chunkZ) {
        return containsChunk(chunkX, chunkZ) || ring && inRing(chunkX, chunkZ);
    }

    /** Ring chunks inside this tile; zero while the ring is off. */
    int ringChunks(Tile tile) {
        if (!ring) return 0;
        int count = 0;
        // Outer tiles reach one chunk past the grid while the ring is on, so every ring chunk
        // falls in some tile.
        for (int cz = tile.minChunkZ(); cz < tile.minChunkZ() + tile.chunksZ(); cz++)
            for (int cx = tile.minChunkX(); cx < tile.minChunkX() + tile.chunksX(); cx++)
                if (inRing(cx, cz)) count++;
        return count;
    }

    /** A tile is a batch if it holds grid chunks or, with the ring, ring chunks. */
    boolean isBatch(Tile tile) {
        return areaChunks(tile) > 0 || ringChunks(tile) > 0;
    }

    int chunksX() {
        return x.chunks();
    }

    boolean containsChunk(int chunkX, int chunkZ) {
        return chunkX >= x.minChunk() && chunkX < x.maxChunkExclusive()
                && chunkZ >= z.minChunk() && chunkZ < z.maxChunkExclusive()
                && (shape == Shape.SQUARE || inCircle(chunkX, chunkZ));
    }

    // Judged at the chunk's centre.
    private boolean inCircle(int chunkX, int chunkZ) {
        long dx = 16L * chunkX + 8 - centerX;
        long dz = 16L * chunkZ + 8 - centerZ;
        return dx * dx + dz * dz <= radiusSquared;
    }

    /**
     * Chunks of one row whose centres are inside the radius, clamped to [minX,maxX), found
     * with an exact integer square root instead of a per-chunk test.
     */
    private int rowChunks(int chunkZ, int minX, int maxX) {
        long dz = 16L * chunkZ + 8 - centerZ;
        long remaining = radiusSquared - dz * dz;
        if (remaining < 0) return 0;
        // The double square root can be off by one for large values; the loops settle on the floor
        // root, e.g. 50 gives 7.
        long half = (long) Math.sqrt(remaining);
        while (half * half > remaining) half--;
        while ((half + 1) * (half + 1) <= remaining) half++;
        // First chunk whose centre sits within half: ceil((centerBlockX - half - 8) / 16).
        long first = -Math.floorDiv(-(centerX - half - 8), 16);
        // Example: centre 0, half 10: first is -1 and last is 0, the chunks centred at -8 and 8.
        long last = Math.floorDiv(centerX + half - 8, 16);
        long from = Math.max(first, minX);
        long to = Math.min(last, maxX - 1);
        // A row the circle misses, or one clamped away, gives to < from and counts zero.
        return to < from ? 0 : (int) (to - from + 1);
    }

    int chunksZ() {
        return z.chunks();
    }

    int minBlockX() {
        return x.minBlock();
    }

    int minBlockZ() {
        return z.minBlock();
    }

    int totalChunks() {
        return totalChunks;
    }

    int tilesPerAxis() {
        return tilesPerAxis;
    }

    int totalBatches() {
        if (!ring) return totalBatches;
        int batches = ringBatches;
        if (batches < 0) {
            batches = 0;
            for (int tx = 0; tx < tilesPerAxis; tx++)
                for (int tz = 0; tz < tilesPerAxis; tz++)
                    if (isBatch(tile(tx, tz))) batches++;
            ringBatches = batches;
        }
        return batches;
    }

    int areaChunks(Tile tile) {
        int minX = Math.max(tile.minChunkX(), x.minChunk());
        int maxX = Math.min(tile.minChunkX() + tile.chunksX(), x.maxChunkExclusive());
        int minZ = Math.max(tile.minChunkZ(), z.minChunk());
        int maxZ = Math.min(tile.minChunkZ() + tile.chunksZ(), z.maxChunkExclusive());
        if (minX >= maxX || minZ >= maxZ) return 0;
        // In the square every overlapping chunk counts.
        if (shape == Shape.SQUARE) return (maxX - minX) * (maxZ - minZ);
        int count = 0;
        for (int cz = minZ; cz < maxZ; cz++) count += rowChunks(cz, minX, maxX);
        return count;
    }

    Tile tile(int tileX, int tileZ) {
        if (tileX < 0 || tileX >= tilesPerAxis || tileZ < 0 || tileZ >= tilesPerAxis)
            throw new IndexOutOfBoundsException("Tile outside generation bounds");

        int minX = boundaryChunk(x, tileX);
        int minZ = boundaryChunk(z, tileZ);
        return new Tile(
                minX,
                minZ,
                boundaryChunk(x, tileX + 1) - minX,
                boundaryChunk(z, tileZ + 1) - minZ
        );
    }

    /**
     * A tile's edge in chunks. The outer edges are the axis bounds, widened by one chunk
     * when the ring is on; inner edges follow the batch size in blocks.
     */
    private int boundaryChunk(Axis axis, int boundary) {
        // Checked before zero; both can't match, as tilesPerAxis is at least 1.
        if (boundary == tilesPerAxis) return axis.maxChunkExclusive() + (ring ? 1 : 0);
        if (boundary == 0) return axis.minChunk() - (ring ? 1 : 0);
        // Inner edges snap down to a chunk: minBlock -500, batch 256, boundary 1 gives
        // floorDiv(-244, 16) = -16.
        return Math.floorDiv(axis.minBlock() + boundary * batchSizeBlocks, 16);
    }

    record Tile(int minChunkX, int minChunkZ, int chunksX, int chunksZ) {
        int minBlockX() {
            return minChunkX * 16;
        }

        int minBlockZ() {
            return minChunkZ * 16;
        }

        int totalChunks() {
            return Math.multiplyExact(chunksX, chunksZ);
        }
    }

    /** A centred axis snapped out to whole chunks. */
    private record Axis(int minBlock, int minChunk, int maxChunkExclusive) {
        static Axis around(int centerBlock, int sizeBlocks) {
            // With an odd size the extra block goes to the max side. Centre 0, size 1000: blocks
            // -500..499, chunks -32 to 32 exclusive, 64 in all.
            // Exact arithmetic throws ArithmeticException for an area past the int range of blocks.
            int minBlock = Math.subtractExact(centerBlock, sizeBlocks / 2);
            int maxBlock = Math.addExact(minBlock, sizeBlocks);
            return new Axis(minBlock, Math.floorDiv(minBlock, 16), Math.floorDiv(maxBlock - 1, 16) + 1);
        }

        int chunks() {
            return maxChunkExclusive - minChunk;
        }
    }

}
