// Stand-in for Minecraft's VoxelShape (plain behaviour, not the real game).
package net.minecraft.world.phys.shapes;

/** One box inside the unit block, or nothing when it has no volume. */
public record VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    boolean contains(double x, double y, double z) {
        return x > minX && x < maxX && y > minY && y < maxY && z > minZ && z < maxZ;
    }
}
