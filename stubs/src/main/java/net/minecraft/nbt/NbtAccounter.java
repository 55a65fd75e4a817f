// Stand-in for Minecraft's NbtAccounter (plain behaviour, not the real game).
package net.minecraft.nbt;

/** Reads are never size-limited here. */
public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
