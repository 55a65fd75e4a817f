// Stand-in for Minecraft's SimpleBitStorage (plain behaviour, not the real game).
package net.minecraft.util;

/** 64 / bits values per long, from the low bits up; no value spans two longs. */
public final class SimpleBitStorage implements BitStorage {
    private final long[] data;
    private final int bits;
    private final int size;
    private final int perLong;
    private final long mask;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, new long[(size + 64 / bits - 1) / (64 / bits)]);
    }

    public SimpleBitStorage(int bits, int size, long[] data) {
        this.bits = bits;
        this.size = size;
        this.perLong = 64 / bits;
        this.mask = (1L << bits) - 1L;
        if (data.length != (size + perLong - 1) / perLong)
            throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length);
        this.data = data;
    }

    @Override
    public int get(int index) {
        return (int) (data[index / perLong] >> (index % perLong) * bits & mask);
    }

    @Override
    public void set(int index, int value) {
        int shift = index % perLong * bits;
        int cell = index / perLong;
        // Values are masked to their low bits, and an index is checked only against the array
        // length; the game's SimpleBitStorage throws for an index outside 0 to size - 1 or a value
        // wider than bits.
        data[cell] = data[cell] & ~(mask << shift) | (value & mask) << shift;
    }

    @Override
    public int getAndSet(int index, int value) {
        int old = get(index);
        set(index, value);
        return old;
    }

    @Override
    public int getBits() {
        return bits;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public long[] getRaw() {
        return data;
    }

    @Override
    public BitStorage copy() {
        return new SimpleBitStorage(bits, size, data.clone());
    }
}
