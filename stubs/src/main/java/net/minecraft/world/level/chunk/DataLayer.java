// Stand-in for Minecraft's DataLayer (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

/** 4096 light values of 4 bits, two per byte; no array until something is written. */
public class DataLayer {
    private byte[] data;

    public DataLayer() {
    }

    public DataLayer(byte[] data) {
        if (data.length != 2048) throw new IllegalArgumentException("DataLayer should be 2048 bytes not: " + data.length);
        this.data = data;
    }

    public int get(int x, int y, int z) {
        // An unwritten layer always reads 0 here; Minecraft's DataLayer can be built with another
        // default value and returns that.
        if (data == null) return 0;
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        int index = y << 8 | z << 4 | x;
        int shift = (index & 1) << 2;
        byte[] bytes = getData();
        bytes[index >> 1] = (byte) (bytes[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public byte[] getData() {
        if (data == null) data = new byte[2048];
        return data;
    }

    public boolean isEmpty() {
        return data == null;
    }

    public DataLayer copy() {
        return data == null ? new DataLayer() : new DataLayer(data.clone());
    }
}
