// Stand-in for Minecraft's BiomeManager (plain behaviour, not the real game).
package net.minecraft.world.level.biome;

import com.example.pregen.mixin.BiomeManagerAccessor;
import com.google.common.hash.Hashing;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

/** Finds a block's biome as the biome of the nearest quart corner, by plain (unfiddled) distance. */
public class BiomeManager implements BiomeManagerAccessor {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    public static long obfuscateSeed(long seed) {
        return Hashing.sha256().hashLong(seed).asLong();
    }

    /** Squared distance to a corner; the plain stand-in adds no seeded offset. */
    private static double getFiddledDistance(long seed, int x, int y, int z, double dx, double dy, double dz) {
        return dx * dx + dy * dy + dz * dz;
    }

    /** The corners sit 2 blocks into each quart; a tie goes to the lower corner. */
    public Holder<Biome> getBiome(BlockPos pos) {
        // Reads the quart holding (x - 1, y - 1, z - 1) with no seed; the game compares the eight
        // surrounding quarts, each shifted by a seeded offset, and takes the nearest.
        return noiseBiomeSource.getNoiseBiome(pos.getX() - 1 >> 2, pos.getY() - 1 >> 2, pos.getZ() - 1 >> 2);
    }

    @Override
    public NoiseBiomeSource pregen$getNoiseBiomeSource() {
        return noiseBiomeSource;
    }

    @Override
    public long pregen$getBiomeZoomSeed() {
        return biomeZoomSeed;
    }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int x, int y, int z);
    }
}
