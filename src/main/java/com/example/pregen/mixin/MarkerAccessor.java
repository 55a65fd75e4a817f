/*
 * Reads the function inside a marker density function, so code walking a NoiseChunk's density tree
 * can step through the marker to what it wraps.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The function a marker wraps, where a NoiseChunk puts a cache or an interpolator. Which kind it marks
 * can be told by the public factory that makes an equal marker around the same function.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Marker")
public interface MarkerAccessor {
    @Accessor("wrapped")
    DensityFunction pregen$getWrapped();
}
