package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Makes {@code NoiseChunk.FlatCache} recognisable by type. */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$FlatCache")
public interface FlatCacheAccessor {
}
