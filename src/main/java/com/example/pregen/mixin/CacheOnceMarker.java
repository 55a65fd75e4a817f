package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Makes {@code NoiseChunk.CacheOnce} recognisable by type. */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$CacheOnce")
public interface CacheOnceMarker {
}
