// Stand-in for Minecraft's LightChunkGetter (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
    LightChunk getChunkForLighting(int x, int z);

    BlockGetter getLevel();
}
