// Stand-in for Minecraft's LevelReader (plain behaviour, not the real game).
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter {
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required);

    /** The first free y of the column at block x, z, by the heightmap of the given type. */
    int getHeight(Heightmap.Types type, int x, int z);
}
