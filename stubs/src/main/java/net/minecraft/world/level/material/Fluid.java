// Stand-in for Minecraft's Fluid (plain behaviour, not the real game).
package net.minecraft.world.level.material;

public class Fluid {
}
