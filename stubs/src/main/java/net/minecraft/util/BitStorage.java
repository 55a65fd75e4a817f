// Stand-in for Minecraft's BitStorage (plain behaviour, not the real game).
package net.minecraft.util;

/** size values of bits bits each, packed into longs. */
public interface BitStorage {
    int get(int index);

    void set(int index, int value);

    int getAndSet(int index, int value);

    int getBits();

    int getSize();

    long[] getRaw();

    BitStorage copy();
}
