/*
 * Reads the input of a clamp density function, so code can look through the clamp to the function
 * it bounds.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The input of a clamp; its bounds are the clamp's own minValue and maxValue. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Clamp")
public interface ClampAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();
}
