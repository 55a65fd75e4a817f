// Stand-in for Minecraft's OreVeinifier (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

/** Only its name is read: the plain NoiseChunk places no ore veins. */
public final class OreVeinifier {
    private OreVeinifier() {}
}
