/*
 * Reads the five private fields of the game's RangeChoice density function. DensityBounds uses
 * them to decide, from the input's bounds over a cell, which of the two branches can apply.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** A range choice: whenInRange where the input lies in [minInclusive, maxExclusive), else whenOutOfRange. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$RangeChoice")
public interface RangeChoiceAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();

    @Accessor("minInclusive")
    double pregen$getMinInclusive();

    @Accessor("maxExclusive")
    double pregen$getMaxExclusive();

    @Accessor("whenInRange")
    DensityFunction pregen$getWhenInRange();

    @Accessor("whenOutOfRange")
    DensityFunction pregen$getWhenOutOfRange();
}
