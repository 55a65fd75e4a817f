// Stand-in for Minecraft's BoundingBox (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.structure;

/** A box of blocks, both ends inclusive. */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
