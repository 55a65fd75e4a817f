// Stand-in for Minecraft's ServerLevelData (plain behaviour, not the real game).
package net.minecraft.world.level.storage;

/** A level's saved settings. */
public interface ServerLevelData {
}
