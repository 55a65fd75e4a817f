/*
 * Exposes NoiseInterpolator internals to NoiseChunkMixin: its two slice arrays, the noise filler
 * that the partial column fill runs directly, and selectCellYZ, which pregen$selectCorners calls
 * on every interpolator.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(NoiseChunk.NoiseInterpolator.class)
public interface NoiseInterpolatorAccessor {
    @Accessor("slice0")
    double[][] pregen$getSlice0();

    @Accessor("slice1")
    double[][] pregen$getSlice1();

    @Accessor("noiseFiller")
    DensityFunction pregen$getNoiseFiller();

    @Invoker("selectCellYZ")
    void pregen$selectCellYZ(int y, int z);
}
