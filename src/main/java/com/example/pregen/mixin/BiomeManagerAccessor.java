package com.example.pregen.mixin;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Reads a {@link BiomeManager}'s zoom seed and grid source and exposes its distance fiddle. */
@Mixin(BiomeManager.class)
public interface BiomeManagerAccessor {

    /**
     * This is the source the manager reads its biome grid from.
     */
    @Accessor("noiseBiomeSource")
    BiomeManager.NoiseBiomeSource pregen$getNoiseBiomeSource();

    /**
     * This is the seed used to offset positions when zooming biomes.
     */
    @Accessor("biomeZoomSeed")
    long pregen$getBiomeZoomSeed();

    /** Vanilla's off-grid distance fiddle used when zooming biomes. */
    @Invoker("getFiddledDistance")
    static double pregen$fiddledDistance(long seed, int x, int y, int z, double dx, double dy, double dz) {
        // Mixin replaces this body with a call to vanilla. Reaching it means the invoker was not
        // applied.
        throw new AssertionError();
    }
}
