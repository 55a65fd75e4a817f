/*
 * Reads the four private fields of the game's YClampedGradient. DensityBounds uses them to bound a
 * gradient over a Y range by its values at the two ends of that range.
 */
package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** A Y gradient: fromValue at and below fromY, toValue at and above toY, linear between. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$YClampedGradient")
public interface YClampedGradientAccessor {
    @Accessor("fromY")
    int pregen$getFromY();

    @Accessor("toY")
    int pregen$getToY();

    @Accessor("fromValue")
    double pregen$getFromValue();

    @Accessor("toValue")
    double pregen$getToValue();
}
