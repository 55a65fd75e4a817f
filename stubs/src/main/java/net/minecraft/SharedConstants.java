// Stand-in for Minecraft's SharedConstants (plain behaviour, not the real game).
package net.minecraft;

import net.minecraft.world.level.ChunkPos;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("26.1", new DataVersion(4700));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }

    /** The debug switch that leaves chunks empty; off, as in a normal game. */
    public static boolean debugVoidTerrain(ChunkPos pos) {
        return false;
    }

    public record WorldVersion(String name, DataVersion dataVersion) {
    }

    public record DataVersion(int version) {
    }
}
