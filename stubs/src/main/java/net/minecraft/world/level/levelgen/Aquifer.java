// Stand-in for Minecraft's Aquifer (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/** Decides what fills a block from its density: null for the default block, else the fluid or air there. */
public interface Aquifer {
    BlockState computeSubstance(DensityFunction.FunctionContext context, double density);

    boolean shouldScheduleFluidUpdate();

    /** The plain aquifer: the picker's fluid or air wherever the density is not positive. */
    class NoiseBasedAquifer implements Aquifer {
        private final FluidPicker fluidPicker;

        NoiseBasedAquifer(FluidPicker fluidPicker) {
            this.fluidPicker = fluidPicker;
        }

        @Override
        public BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
            // Minecraft's disabled aquifer works this way; its NoiseBasedAquifer varies fluid
            // levels from place to place.
            return density > 0.0 ? null : fluidPicker.computeFluid(context.blockX(), context.blockY(), context.blockZ());
        }

        @Override
        public boolean shouldScheduleFluidUpdate() {
            return false;
        }
    }

    /** The fluid, or air, at a position of non-positive density. */
    interface FluidPicker {
        BlockState computeFluid(int x, int y, int z);
    }
}
