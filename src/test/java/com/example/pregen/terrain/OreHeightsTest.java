/*
 * Starts the dedicated server example in a temporary folder. It builds a proto-chunk holding one
 * stone block, primes its OCEAN_FLOOR_WG heightmap and wraps it in a WorldGenRegion for the
 * features step. OreHeights over that region must answer the same height as the region does for
 * the same column, and ANSWERED must read 1. The server is stopped in finally, so a failed
 * assertion still shuts it down.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.dedicated.DedicatedServerExample;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OreHeightsTest {
    @Test
    void answersAsTheFeaturesRegionDoes(@TempDir Path game) throws Exception {
        DedicatedServerExample host = DedicatedServerExample.start(game);
        try {
            ServerLevel level = host.server().overworld();
            ProtoChunk chunk = new ProtoChunk(new ChunkPos(2, -1), UpgradeData.EMPTY, level,
                    level.palettedContainerFactory(), null);
            // Block 37,-6 lies in chunk 2,-1 (37 >> 4 = 2, -6 >> 4 = -1), so the stone is inside
            // this chunk before the heightmap is primed.
            chunk.setBlockState(new BlockPos(37, 70, -6), Blocks.STONE.defaultBlockState());
            Heightmap.primeHeightmaps(chunk, Set.of(Heightmap.Types.OCEAN_FLOOR_WG));
            WorldGenRegion region = new WorldGenRegion(level,
                    StaticCache2D.create(2, -1, 0, (x, z) -> new ChunkHolder(chunk, 33)), new ChunkStep(ChunkStatus.FEATURES), chunk);

            int height = new OreHeights(region).getHeight(Heightmap.Types.OCEAN_FLOOR_WG, 37, -6);
            assertEquals(region.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, 37, -6), height);
            assertEquals(1, OreHeights.ANSWERED.sum());
        } finally {
            host.stop();
        }
    }
}
