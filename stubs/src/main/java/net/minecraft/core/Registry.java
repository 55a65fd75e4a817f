// Stand-in for Minecraft's Registry (plain behaviour, not the real game).
package net.minecraft.core;

public interface Registry<T> {
}
