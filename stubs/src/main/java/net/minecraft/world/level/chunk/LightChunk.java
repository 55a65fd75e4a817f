// Stand-in for Minecraft's LightChunk (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

/** A chunk the light engine can read. */
public interface LightChunk extends BlockGetter {
}
