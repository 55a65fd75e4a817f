// Stand-in for Minecraft's BlendingData (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
