package com.example.pregen.terrain;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Cell-level controls that NoiseChunkMixin adds to a NoiseChunk. */
public interface NoiseChunkCells {
    /** Selects the corners of cell (cellY, cellZ) in the current X column without interpolating. */
    void pregen$selectCorners(int cellY, int cellZ);

    /** No blending and no structure piece near this chunk. */
    boolean pregen$plain();

    /** Levels to compute per corner column (see SkyColumns.exactLevels), or null for all. */
    void pregen$setExactLevels(int[] exactLevels);

    /** The chunk as a context at the bottom of the given corner level of the current column. */
    DensityFunction.FunctionContext pregen$atCornerLevel(int level);
}
