// Stand-in for Minecraft's Strategy (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;
import net.minecraft.world.level.block.state.BlockState;

/** The size of a container and which palette it uses for a number of bits per entry. */
public final class Strategy<T> {
    private final IdMap<T> globalMap;
    private final int sizeBits;
    private final int minBits;
    private final int maxLinearBits;

    private Strategy(IdMap<T> globalMap, int sizeBits, int minBits, int maxLinearBits) {
        this.globalMap = globalMap;
        this.sizeBits = sizeBits;
        this.minBits = minBits;
        this.maxLinearBits = maxLinearBits;
    }

    /** 16x16x16 entries; one value, then 4 to 8 bits linear, then the registry's ids. */
    public static Strategy<BlockState> createForBlockStates(IdMap<BlockState> registry) {
        return new Strategy<>(registry, 4, 4, 8);
    }

    /** 4x4x4 entries; one value, then linear (64 entries never need more than 6 bits). */
    public static <T> Strategy<T> createForBiomes() {
        // Biomes stay linear up to 6 bits here; Minecraft moves biome containers to the registry's
        // ids above 3 bits.
        return new Strategy<>(null, 2, 1, 6);
    }

    public int entryCount() {
        return 1 << sizeBits * 3;
    }

    public int getIndex(int x, int y, int z) {
        return (y << sizeBits | z) << sizeBits | x;
    }

    /** Bits per entry in storage for a palette that needs the given bits. */
    int storageBits(int bits) {
        if (bits == 0) return 0;
        if (bits <= maxLinearBits) return Math.max(bits, minBits);
        return 32 - Integer.numberOfLeadingZeros(globalMap.size() - 1);
    }

    Palette<T> createPalette(int storageBits) {
        if (storageBits == 0) return new SingleValuePalette<>(null);
        // At 5 to 8 bits Minecraft uses a hash-map palette instead.
        if (storageBits <= maxLinearBits) return new LinearPalette<>(storageBits);
        return new GlobalPalette<>(globalMap);
    }

    /** Bits per entry when saved with a palette of the given size. */
    int diskBits(int paletteSize) {
        return Math.max(minBits, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }
}
