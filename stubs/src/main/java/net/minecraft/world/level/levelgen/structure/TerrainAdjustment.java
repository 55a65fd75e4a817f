// Stand-in for Minecraft's TerrainAdjustment (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment {
    NONE, BURY, BEARD_THIN, BEARD_BOX
}
