package com.example.pregen.terrain;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Reusable ContextProvider over one chunk's corner levels. */
public final class CornerLevels implements DensityFunction.ContextProvider {

    private final NoiseChunkCells chunk;
    private int count;

    public CornerLevels(NoiseChunkCells chunk) {
        this.chunk = chunk;
    }

    /**
     * Sets how many entries fillAllDirectly writes; call before each fill.
     */
    public CornerLevels first(int slices) {
        this.count = slices;
        return this;
    }

    public DensityFunction.FunctionContext forIndex(int slice) {
        return this.chunk.pregen$atCornerLevel(slice);
    }

    @Override
    public void fillAllDirectly(double[] values, DensityFunction density) {
        // Writes only the first count entries; values must hold at least that many.
        for (int slice = 0; slice < this.count; ++slice) {
            values[slice] = density.compute(this.chunk.pregen$atCornerLevel(slice));
        }
    }
}
