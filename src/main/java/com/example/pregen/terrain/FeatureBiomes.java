/*
 * Resolves biomes at block positions from noise biomes at quart coordinates, keeping each noise
 * biome lookup in a per-instance open-addressing table. getBiome reads the eight quarts around the
 * position through cell and returns at once when they all hold the same Holder. Otherwise it picks
 * the corner with the smallest fiddled distance and returns that corner's biome. The keys, values
 * and size fields are shared state changed by cell and grow.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.BiomeManagerAccessor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

/**
 * A {@link BiomeManager} that memoizes noise biome lookups per quart in an
 * open-addressing table and returns early when all eight surrounding quarts
 * share one biome.
 */
public final class FeatureBiomes extends BiomeManager {
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.featureBiomes", "true"));
    private final BiomeManager.NoiseBiomeSource source;
    private final long zoomSeed;
    /**
     * The table length starts at 256 and only doubles, so it stays a power of two and length - 1
     * works as a mask; a null value marks an empty slot.
     */
    private long[] keys = new long[256];
    private Object[] values = new Object[256];
    private int size;

    public FeatureBiomes(BiomeManager.NoiseBiomeSource source, long zoomSeed) {
        super(source, zoomSeed);
        this.source = source;
        this.zoomSeed = zoomSeed;
    }

    /** Noise biome at quart coordinates, cached. */
    @SuppressWarnings("unchecked")
    private Holder<Biome> cell(int x, int y, int z) {
        // Packs the quart coordinates into one long, which is the lookup key.
        long key = BlockPos.asLong(x, y, z);
        int mask = keys.length - 1;
        int slot;
        // The start slot is the top 24 bits of the multiplied key, masked to the table size;
        // probing moves one slot forward, wrapping around, until it finds the key or an empty
        // slot.
        for (slot = (int) (key * -7046029254386353131L >>> 40) & mask; values[slot] != null; slot = slot + 1 & mask) {
            if (keys[slot] == key) {
                return (Holder<Biome>) values[slot];
            }
        }
        // On a miss the biome goes into the empty slot where probing stopped.
        Holder<Biome> biome = source.getNoiseBiome(x, y, z);
        keys[slot] = key;
        values[slot] = biome;
        // Keep the load factor at or below 3/4.
        if (++size * 4 > keys.length * 3) {
            grow();
        }
        return biome;
    }

    /**
     * Re-inserts every entry into a table twice the size; keys are already unique, so only an
     * empty slot is searched for.
     */
    private void grow() {
        long[] oldKeys = keys;
        Object[] oldValues = values;
        keys = new long[oldKeys.length * 2];
        values = new Object[oldValues.length * 2];
        int mask = keys.length - 1;
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldValues[i] != null) {
                int slot;
                for (slot = (int) (oldKeys[i] * -7046029254386353131L >>> 40) & mask; values[slot] != null; slot = slot
                        + 1 & mask) {}
                keys[slot] = oldKeys[i];
                values[slot] = oldValues[i];
            }
        }
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // Subtracting 2 and then shifting right by 2 gives the lower quart; for example x = 5
        // gives absX 3, quart 0 and fraction 0.75, while x = 1 gives absX -1, quart -1 and
        // fraction 0.75.
        int absX = pos.getX() - 2;
        int absY = pos.getY() - 2;
        int absZ = pos.getZ() - 2;
        int parentX = absX >> 2;
        int parentY = absY >> 2;
        int parentZ = absZ >> 2;
        Holder<Biome> biome = cell(parentX, parentY, parentZ);
        // Holders are compared by identity, and the check stops at the first corner that differs.
        if (biome == cell(parentX, parentY, parentZ + 1) && biome == cell(parentX, parentY + 1, parentZ)
                && biome == cell(parentX, parentY + 1, parentZ + 1) && biome == cell(parentX + 1, parentY, parentZ)
                && biome == cell(parentX + 1, parentY, parentZ + 1) && biome == cell(parentX + 1, parentY + 1, parentZ)
                && biome == cell(parentX + 1, parentY + 1, parentZ + 1)) {
            return biome;
        }
        double fractionX = (absX & 3) / 4.0;
        double fractionY = (absY & 3) / 4.0;
        double fractionZ = (absZ & 3) / 4.0;
        int nearest = 0;
        double nearestDistance = Double.POSITIVE_INFINITY;
        // Bit 4 of i picks the upper X corner, bit 2 the upper Y corner and bit 1 the upper Z
        // corner, and each upper corner has 1 taken off its fraction.
        for (int i = 0; i < 8; i++) {
            boolean xEven = (i & 4) == 0;
            boolean yEven = (i & 2) == 0;
            boolean zEven = (i & 1) == 0;
            double distance = BiomeManagerAccessor.pregen$fiddledDistance(zoomSeed, xEven ? parentX : parentX + 1,
                    yEven ? parentY : parentY + 1, zEven ? parentZ : parentZ + 1, xEven ? fractionX : fractionX - 1.0,
                    yEven ? fractionY : fractionY - 1.0, zEven ? fractionZ : fractionZ - 1.0);
            // The strict comparison keeps the lowest index when distances tie.
            if (nearestDistance > distance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return cell((nearest & 4) == 0 ? parentX : parentX + 1, (nearest & 2) == 0 ? parentY : parentY + 1,
                (nearest & 1) == 0 ? parentZ : parentZ + 1);
    }
}
