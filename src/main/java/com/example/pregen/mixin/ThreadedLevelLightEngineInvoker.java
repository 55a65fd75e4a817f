/*
 * Opens the light engine's non-public updateChunkStatus for one chunk position, so code outside
 * the engine can start that refresh.
 */
package com.example.pregen.mixin;

import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets the grid tell the light engine that a chunk's holder is gone, so its light data is dropped. */
@Mixin(ThreadedLevelLightEngine.class)
public interface ThreadedLevelLightEngineInvoker {
    @Invoker("updateChunkStatus")
    void callUpdateChunkStatus(ChunkPos pos);
}
