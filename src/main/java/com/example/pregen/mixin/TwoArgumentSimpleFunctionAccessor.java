/*
 * Reads the two private arguments of a two-argument density function. DensityBounds rebuilds the
 * function from these arguments with add, mul, min and max to learn which operation it is.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The two arguments of a sum, product, minimum or maximum. Which of the four it is can be told by the
 * public factory that makes an equal function from the same arguments.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$TwoArgumentSimpleFunction")
public interface TwoArgumentSimpleFunctionAccessor {
    @Accessor("argument1")
    DensityFunction pregen$getArgument1();

    @Accessor("argument2")
    DensityFunction pregen$getArgument2();
}
