package com.example.pregen.terrain;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;

public interface AquiferAirProof {
    /**
     * Methods added to an aquifer; the pregen$ prefix keeps them apart from its own names.
     */
    // True only if the aquifer gives air for every block of the cell at (x, y, z) wherever density is non-positive.
    boolean pregen$airAtNonPositiveDensity(int x, int y, int z, int cellWidth, int cellHeight);
    boolean pregen$fluidByYOnly();
    void pregen$endFill();

    BlockState pregen$computeSubstance(DensityFunction.FunctionContext context, double density);
}
