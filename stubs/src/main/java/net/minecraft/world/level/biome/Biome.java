// Stand-in for Minecraft's Biome (plain behaviour, not the real game).
package net.minecraft.world.level.biome;

/** Only passed around in holders. */
public final class Biome {
}
