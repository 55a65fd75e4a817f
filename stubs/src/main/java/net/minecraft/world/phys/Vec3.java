// Stand-in for Minecraft's Vec3 (plain behaviour, not the real game).
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
}
