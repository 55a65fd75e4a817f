/*
 * Reads the private shift functions and the Y scale of the game's ShiftedNoise density function.
 * This shows how its sample positions are moved and scaled.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The shifts and Y scale of a shifted noise. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$ShiftedNoise")
public interface ShiftedNoiseAccessor {
    @Accessor("shiftX")
    DensityFunction pregen$getShiftX();

    @Accessor("shiftY")
    DensityFunction pregen$getShiftY();

    @Accessor("shiftZ")
    DensityFunction pregen$getShiftZ();

    @Accessor("yScale")
    double pregen$getYScale();
}
