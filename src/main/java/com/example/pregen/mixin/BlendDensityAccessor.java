/*
 * Lets code cast a blend density to this interface and read, through the pregen$ getter, the input
 * function it wraps.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The input of a blend density (before 26.2), which it passes through unchanged without blending. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$BlendDensity")
public interface BlendDensityAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();
}
