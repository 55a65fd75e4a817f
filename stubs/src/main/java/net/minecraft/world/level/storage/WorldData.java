// Stand-in for Minecraft's WorldData (plain behaviour, not the real game).
package net.minecraft.world.level.storage;

/** The world's saved settings, level.dat. */
public interface WorldData {
    ServerLevelData overworldData();

    boolean isDebugWorld();
}
