/*
 * Reads the noise filler out of a NoiseChunk per-cell cache, by casting the cache to this
 * interface that Mixin applies to it.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The density a NoiseChunk caches per cell (its final density). */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$CacheAllInCell")
public interface CacheAllInCellAccessor {
    @Accessor("noiseFiller")
    DensityFunction pregen$getNoiseFiller();
}
