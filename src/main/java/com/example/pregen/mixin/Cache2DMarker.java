package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Makes {@code NoiseChunk.Cache2D} recognisable by type. */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$Cache2D")
public interface Cache2DMarker {
}
