// Stand-in for Minecraft's HolderSet (plain behaviour, not the real game).
package net.minecraft.core;

public interface HolderSet<T> {
    boolean contains(Holder<T> holder);
}
