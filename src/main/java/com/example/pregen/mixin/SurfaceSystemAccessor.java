/*
 * Mixin accessor interface: casting a SurfaceSystem to it gives read access to its private
 * defaultBlock field.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the private defaultBlock. */
@Mixin(SurfaceSystem.class)
public interface SurfaceSystemAccessor {

    @Accessor("defaultBlock")
    BlockState pregen$getDefaultBlock();
}
