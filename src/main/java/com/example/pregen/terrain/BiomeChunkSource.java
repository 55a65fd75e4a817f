/*
 * Declares a chunk lookup by chunk coordinates for biome reads; WorldGenRegionMixin implements it.
 */
package com.example.pregen.terrain;

import net.minecraft.world.level.chunk.ChunkAccess;

public interface BiomeChunkSource {
    ChunkAccess pregen$getBiomeChunk(int cx, int cz);
}
