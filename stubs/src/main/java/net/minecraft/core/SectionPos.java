// Stand-in for Minecraft's SectionPos (plain behaviour, not the real game).
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(ChunkPos pos, int y) {
        return new SectionPos(pos.x(), y, pos.z());
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }
}
