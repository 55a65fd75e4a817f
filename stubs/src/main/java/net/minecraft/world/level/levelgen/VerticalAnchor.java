// Stand-in for Minecraft's VerticalAnchor (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

public interface VerticalAnchor {
    int resolveY(WorldGenerationContext context);
}
