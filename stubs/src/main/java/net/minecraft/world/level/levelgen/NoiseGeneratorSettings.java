// Stand-in for Minecraft's NoiseGeneratorSettings (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Only two components here; Minecraft's record also holds the default fluid, noise router and
 * surface rule.
 */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock) {
}
