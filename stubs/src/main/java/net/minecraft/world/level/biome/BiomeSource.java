// Stand-in for Minecraft's BiomeSource (plain behaviour, not the real game).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** The plain source gives one biome everywhere. */
public class BiomeSource {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) {
        this.biome = biome;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        return biome;
    }
}
