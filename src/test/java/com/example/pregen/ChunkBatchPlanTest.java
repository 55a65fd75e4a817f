package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ChunkBatchPlanTest {
    private static long key(int cx, int cz) {
        return (long) cx << 32 | (cz & 0xFFFFFFFFL);
    }

    private static int cx(long key) {
        return (int) (key >> 32);
    }

    private static int cz(long key) {
        return (int) key;
    }

    private static boolean in(ChunkBatchPlan.Tile tile, long key) {
        return cx(key) >= tile.minChunkX() && cx(key) < tile.minChunkX() + tile.chunksX()
                && cz(key) >= tile.minChunkZ() && cz(key) < tile.minChunkZ() + tile.chunksZ();
    }

    /** Chunks holding any block of [min, min + size) on both axes, grown by some chunks. */
    private static Set<Long> square(int minBlockX, int minBlockZ, int size, int grow) {
        Set<Long> chunks = new HashSet<>();
        for (int cz = Math.floorDiv(minBlockZ, 16) - grow; cz <= Math.floorDiv(minBlockZ + size - 1, 16) + grow; cz++)
            for (int cx = Math.floorDiv(minBlockX, 16) - grow; cx <= Math.floorDiv(minBlockX + size - 1, 16) + grow; cx++)
                chunks.add(key(cx, cz));
        return chunks;
    }

    /** Chunks outside the area with an area chunk among their eight neighbours. */
    private static Set<Long> ring(Set<Long> area) {
        Set<Long> ring = new HashSet<>();
        for (long chunk : area)
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++) {
                    long next = key(cx(chunk) + dx, cz(chunk) + dz);
                    if (!area.contains(next)) ring.add(next);
                }
        return ring;
    }

    /** Every chunk of every tile; fails if two tiles share a chunk. */
    private static Set<Long> tileChunks(ChunkBatchPlan plan) {
        Set<Long> all = new HashSet<>();
        for (int tx = 0; tx < plan.tilesPerAxis(); tx++)
            for (int tz = 0; tz < plan.tilesPerAxis(); tz++) {
                ChunkBatchPlan.Tile tile = plan.tile(tx, tz);
                for (int cz = tile.minChunkZ(); cz < tile.minChunkZ() + tile.chunksZ(); cz++)
                    for (int cx = tile.minChunkX(); cx < tile.minChunkX() + tile.chunksX(); cx++)
                        assertTrue(all.add(key(cx, cz)), "tiles overlap at " + cx + "," + cz);
            }
        return all;
    }

    /** Checks each tile's counts against the expected chunks; returns the tiles holding any. */
    private static int checkTiles(ChunkBatchPlan plan, Set<Long> area, Set<Long> ring) {
        int batches = 0;
        for (int tx = 0; tx < plan.tilesPerAxis(); tx++)
            for (int tz = 0; tz < plan.tilesPerAxis(); tz++) {
                ChunkBatchPlan.Tile tile = plan.tile(tx, tz);
                long inArea = area.stream().filter(c -> in(tile, c)).count();
                long inRing = ring.stream().filter(c -> in(tile, c)).count();
                assertEquals(inArea, plan.areaChunks(tile));
                assertEquals(inRing, plan.ringChunks(tile));
                assertEquals(inArea + inRing > 0, plan.isBatch(tile));
                if (inArea + inRing > 0) batches++;
            }
        return batches;
    }

    private static void checkMembership(ChunkBatchPlan plan, Set<Long> area, Set<Long> ring, Set<Long> around) {
        for (long c : around) {
            assertEquals(area.contains(c), plan.containsChunk(cx(c), cz(c)), "contains " + cx(c) + "," + cz(c));
            assertEquals(ring.contains(c), plan.inRing(cx(c), cz(c)), "ring " + cx(c) + "," + cz(c));
            assertEquals(area.contains(c) || plan.coversRing() && ring.contains(c), plan.generates(cx(c), cz(c)));
        }
    }

    @Test
    void squareCoversExactlyItsChunksInNonOverlappingTiles() {
        // 1000 blocks around (0, 0): blocks -500..499, chunks -32..31, four 256-block tiles a side.
        ChunkBatchPlan centred = new ChunkBatchPlan(1000, 256);
        assertEquals(64 * 64, centred.totalChunks());
        assertEquals(16, centred.totalBatches());
        assertEquals(square(-500, -500, 1000, 0), tileChunks(centred));

        // An odd size, off-centre: blocks -48..52 on x, -132..-32 on z (the odd block on the max side).
        ChunkBatchPlan plan = new ChunkBatchPlan(101, 48, 2, -82);
        Set<Long> area = square(-48, -132, 101, 0);
        assertEquals(area, tileChunks(plan));
        assertEquals(area.size(), plan.totalChunks());
        assertEquals(9, checkTiles(plan, area, Set.of()));
        assertEquals(9, plan.totalBatches());
        checkMembership(plan, area, ring(area), square(-48, -132, 101, 2));
    }

    @Test
    void circleKeepsOnlyChunksWithinTheRadius() {
        // Radius 100 around (10, -20), 32-block tiles: the corner tiles miss the circle.
        checkCircle(200, 32, 10, -20);
        // An odd size gives radius 80; chunk (0, 5) has its centre exactly 80 blocks from (8, 8).
        checkCircle(161, 32, 8, 8);
    }

    private static void checkCircle(int size, int batch, int centerX, int centerZ) {
        ChunkBatchPlan plan = new ChunkBatchPlan(size, batch, centerX, centerZ, ChunkBatchPlan.Shape.CIRCLE);
        long radius = size / 2;
        Set<Long> inSquare = square(centerX - size / 2, centerZ - size / 2, size, 0);
        Set<Long> area = new HashSet<>();
        for (long c : inSquare) {
            long dx = 16L * cx(c) + 8 - centerX, dz = 16L * cz(c) + 8 - centerZ;
            if (dx * dx + dz * dz <= radius * radius) area.add(c);
        }
        assertTrue(area.size() < inSquare.size());
        assertEquals(area.size(), plan.totalChunks());
        assertEquals(inSquare, tileChunks(plan));
        int batches = checkTiles(plan, area, Set.of());
        assertEquals(batches, plan.totalBatches());
        assertTrue(batches < plan.tilesPerAxis() * plan.tilesPerAxis());
        Set<Long> ring = ring(area);
        Set<Long> around = square(centerX - size / 2, centerZ - size / 2, size, 2);
        checkMembership(plan, area, ring, around);

        // Some ring chunks lie beyond the square, so the outer tiles must reach them.
        plan.coverRing(true);
        assertFalse(inSquare.containsAll(ring));
        Set<Long> all = new HashSet<>(area);
        all.addAll(ring);
        assertTrue(tileChunks(plan).containsAll(all));
        assertEquals(checkTiles(plan, area, ring), plan.totalBatches());
        checkMembership(plan, area, ring, around);
        plan.coverRing(false);
        assertEquals(batches, plan.totalBatches());
    }

    @Test
    void ringIsTheOneChunkBorderAndOuterTilesWidenToHoldIt() {
        ChunkBatchPlan plan = new ChunkBatchPlan(101, 48, 2, -82);
        Set<Long> area = square(-48, -132, 101, 0);
        Set<Long> ring = ring(area);
        assertEquals(2 * 7 + 2 * 8 + 4, ring.size());
        plan.coverRing(true);
        Set<Long> all = new HashSet<>(area);
        all.addAll(ring);
        assertEquals(all, tileChunks(plan));
        assertEquals(9, checkTiles(plan, area, ring));
        assertEquals(9, plan.totalBatches());
        checkMembership(plan, area, ring, square(-48, -132, 101, 2));
    }
}
