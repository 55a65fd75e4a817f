/*
 * Lets the fast noise fill ask the game's noise-based aquifer whether a whole cell would be air,
 * by calling the aquifer's own computeSubstance. The cell test checks every block of a box
 * cellWidth wide, cellHeight tall and cellWidth deep, starting at (x, y, z), always at density 0,
 * and stops at the first block that is not air. The other answers say that the fluid varies with
 * more than Y, and that there is nothing to clear after a fill.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.AquiferAirProof;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;

/** Lets the fast noise fill ask the aquifer whether a cell of non-positive density is all air. */
@Mixin(Aquifer.NoiseBasedAquifer.class)
public abstract class NoiseBasedAquiferMixin implements AquiferAirProof {

    /**
     * Asks the aquifer for every block at density 0: a barrier shows up there first, since its
     * test is density plus barrier above 0, so air at 0 is air at any non-positive density.
     */
    @Override
    public boolean pregen$airAtNonPositiveDensity(int x, int y, int z, int cellWidth, int cellHeight) {
        // The mixin is merged into the aquifer class, so this cast reaches the real instance.
        // Casting through Object gets past the compiler's rule that the two types are unrelated.
        Aquifer aquifer = (Aquifer) (Object) this;
        for (int dy = 0; dy < cellHeight; dy++)
            for (int dx = 0; dx < cellWidth; dx++)
                for (int dz = 0; dz < cellWidth; dz++) {
                    BlockState state = aquifer.computeSubstance(
                            new DensityFunction.SinglePointContext(x + dx, y + dy, z + dz), 0.0);
                    // A null state counts as not air, so only a positive air answer lets the scan
                    // go on. With cellWidth 4 and cellHeight 8 the scan makes up to 128 calls.
                    if (state == null || !state.isAir()) return false;
                }
        return true;
    }

    /** The fluid here also depends on the aquifer centres around, not on Y alone. */
    @Override
    public boolean pregen$fluidByYOnly() {
        return false;
    }

    /** The aquifer keeps no per-fill state. */
    @Override
    public void pregen$endFill() {
    }

    /**
     * Hands computeSubstance to callers that only hold the AquiferAirProof interface.
     */
    @Override
    public BlockState pregen$computeSubstance(DensityFunction.FunctionContext context, double density) {
        return ((Aquifer) (Object) this).computeSubstance(context, density);
    }
}
