// Stand-in for Minecraft's Climate (plain behaviour, not the real game).
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    /** Handed to biome sources; the plain single-biome source reads nothing from it. */
    public static final class Sampler {
    }
}
