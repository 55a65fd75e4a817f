// Stand-in for Minecraft's ZeroBitStorage (plain behaviour, not the real game).
package net.minecraft.util;

/** Every value is 0; nothing is stored. */
public final class ZeroBitStorage implements BitStorage {
    private static final long[] RAW = new long[0];
    private final int size;

    public ZeroBitStorage(int size) {
        this.size = size;
    }

    @Override
    public int get(int index) {
        // Indexes are never checked here; the game throws for one outside 0 to size - 1.
        return 0;
    }

    @Override
    public void set(int index, int value) {
        if (value != 0) throw new IllegalArgumentException("ZeroBitStorage holds only 0");
    }

    @Override
    public int getAndSet(int index, int value) {
        set(index, value);
        return 0;
    }

    @Override
    public int getBits() {
        return 0;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public long[] getRaw() {
        return RAW;
    }

    @Override
    public BitStorage copy() {
        return this;
    }
}
