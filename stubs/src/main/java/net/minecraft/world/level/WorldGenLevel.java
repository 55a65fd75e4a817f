// Stand-in for Minecraft's WorldGenLevel (plain behaviour, not the real game).
package net.minecraft.world.level;

/** The level a feature is placed in. */
public interface WorldGenLevel extends LevelReader {
}
