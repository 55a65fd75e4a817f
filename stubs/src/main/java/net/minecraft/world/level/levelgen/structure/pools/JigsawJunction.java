// Stand-in for Minecraft's JigsawJunction (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.structure.pools;

/**
 * This stub keeps only the source position, unlike Minecraft's junction, which also holds a deltaY
 * and the destination's projection.
 */
public class JigsawJunction {
    private final int sourceX;
    private final int sourceGroundY;
    private final int sourceZ;

    public JigsawJunction(int sourceX, int sourceGroundY, int sourceZ) {
        this.sourceX = sourceX;
        this.sourceGroundY = sourceGroundY;
        this.sourceZ = sourceZ;
    }

    public int getSourceX() {
        return sourceX;
    }

    public int getSourceGroundY() {
        return sourceGroundY;
    }

    public int getSourceZ() {
        return sourceZ;
    }
}
