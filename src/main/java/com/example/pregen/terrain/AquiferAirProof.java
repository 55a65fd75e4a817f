package com.example.pregen.terrain;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;

public interface AquiferAirProof {
    /**
     * Methods added to an aquifer; the pregen$ prefix keeps them apart from its own names.
     */
    boolean pregen$airAtNonPositiveDensity(int x, int y, int z, int aquiferY, int column);
    boolean pregen$fluidByYOnly();
    void pregen$endFill();

    BlockState pregen$computeSubstance(DensityFunction.FunctionContext context, double localRange);
}
