package io.github.sytanor.ultrafastpregen.link;

/**
 * A chunk's coordinates, packed into a long like the game packs them (x in the low 32 bits,
 * z in the high 32 bits), so packed positions cross the API unchanged.
 */
final class ChunkPos {

    public final int x;
    public final int z;

    ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    ChunkPos(long packed) {
        this(getX(packed), getZ(packed));
    }

    static long asLong(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    static int getX(long packed) {
        return (int) packed;
    }

    static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    long toLong() {
        return asLong(x, z);
    }

    int getRegionX() {
        return x >> 5;
    }

    int getRegionZ() {
        return z >> 5;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.x == x && pos.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }
}
