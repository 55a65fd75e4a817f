// Stand-in for Minecraft's WorldGenerationContext (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

public record WorldGenerationContext(int minGenY, int genDepth) {
}
