// Stand-in for Minecraft's MaterialRuleList (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.material;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

/** The first filler that gives a state wins. */
public record MaterialRuleList(NoiseChunk.BlockStateFiller[] materialRuleList) implements NoiseChunk.BlockStateFiller {
    @Override
    public BlockState calculate(DensityFunction.FunctionContext context) {
        for (NoiseChunk.BlockStateFiller filler : materialRuleList) {
            BlockState state = filler.calculate(context);
            if (state != null) return state;
        }
        return null;
    }
}
