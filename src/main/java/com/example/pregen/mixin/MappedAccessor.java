/*
 * Reads the input that a mapped density function transforms, through a cast to this interface,
 * which Mixin applies to the mapped class.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The input of a mapped density (abs, square, cube, half or quarter negative, squeeze). Which mapping
 * it is can be told by the public method that makes an equal function from the same input.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Mapped")
public interface MappedAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();
}
