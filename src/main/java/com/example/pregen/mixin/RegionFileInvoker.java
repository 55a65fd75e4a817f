/*
 * Opens RegionFile's non-public write, so a frame encoded elsewhere can be stored for a chunk
 * position. Write failures reach the caller as IOException.
 */
package com.example.pregen.mixin;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Writes a ready chunk frame (length, compression byte, payload) into the region file's sectors. */
@Mixin(RegionFile.class)
public interface RegionFileInvoker {
    @Invoker("write")
    void pregen$write(ChunkPos pos, ByteBuffer frame) throws IOException;
}
