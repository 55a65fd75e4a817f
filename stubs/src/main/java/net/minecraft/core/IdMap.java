// Stand-in for Minecraft's IdMap (plain behaviour, not the real game).
package net.minecraft.core;

public interface IdMap<T> {
    int getId(T value);

    T byId(int id);

    int size();
}
