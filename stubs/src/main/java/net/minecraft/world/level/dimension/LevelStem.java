// Stand-in for Minecraft's LevelStem (plain behaviour, not the real game).
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** What a level is made from: its dimension type and its chunk generator. */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
}
