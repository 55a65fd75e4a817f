// Stand-in for Minecraft's Blender (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.blending;

import net.minecraft.server.level.WorldGenRegion;

/** Blending with old chunks; the plain world holds no old chunks, so every region gets the empty blender. */
public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() {
        return EMPTY;
    }

    public static Blender of(WorldGenRegion region) {
        // Ignores the region; Minecraft's gives a working blender next to old chunks.
        return EMPTY;
    }
}
