/*
 * Adapts one NoiseChunkCells into a ContextProvider whose entries are its corner levels. first
 * sets how many levels fillAllDirectly computes and returns this for chaining, so it must be
 * called before each fill.
 */
package com.example.pregen.terrain;

import net.minecraft.world.level.levelgen.DensityFunction;

/** Reusable ContextProvider over one chunk's corner levels. */
public final class CornerLevels implements DensityFunction.ContextProvider {

    private final NoiseChunkCells chunk;
    private int count;

    public CornerLevels(NoiseChunkCells chunk) {
        this.chunk = chunk;
    }

    public CornerLevels first(int levels) {
        this.count = levels;
        return this;
    }

    public DensityFunction.FunctionContext forIndex(int level) {
        return this.chunk.pregen$atCornerLevel(level);
    }

    @Override
    public void fillAllDirectly(double[] values, DensityFunction density) {
        // Only values[0] to values[count - 1] are written; the array must hold at least count
        // entries.
        for (int level = 0; level < this.count; ++level) {
            values[level] = density.compute(this.chunk.pregen$atCornerLevel(level));
        }
    }
}
