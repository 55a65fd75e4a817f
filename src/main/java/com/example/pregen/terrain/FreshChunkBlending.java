package com.example.pregen.terrain;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Whether a grid region's scan of saved neighbours for old chunks (which need blending) can be
 * skipped: true only when every chunk within the radius is one the grid made fresh in memory.
 */
public final class FreshChunkBlending {
    private FreshChunkBlending() { }

    @FunctionalInterface
    public interface GridChunks {
        /** The grid's own chunk at the position (or its fresh stand-in), null if it has none. */
        ChunkAccess at(int chunkX, int chunkZ);
    }

    public static boolean canSkip(List<ChunkAccess> regionChunks, ChunkPos center, int radius, GridChunks grid) {
        // A region chunk that is not the grid's own may have come from disk.
        for (ChunkAccess chunk : regionChunks) {
            if (chunk == null) continue;
            ChunkPos pos = chunk.getPos();
            if (grid.at(pos.x(), pos.z()) != chunk) return false;
        }
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                if (grid.at(center.x() + dx, center.z() + dz) == null) return false;
        return true;
    }
}
