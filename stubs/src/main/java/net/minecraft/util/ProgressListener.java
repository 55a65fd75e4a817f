// Stand-in for Minecraft's ProgressListener (plain behaviour, not the real game).
package net.minecraft.util;

/** Told how far a long task such as a save has come. */
public interface ProgressListener {
}
