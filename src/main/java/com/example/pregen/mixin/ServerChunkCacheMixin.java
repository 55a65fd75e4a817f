/*
 * Hooks two lookups of the server chunk cache so that InMemoryChunkGrid can answer for chunks it
 * holds. The lighting lookup is amended after the game has answered. The status-aware getChunk is
 * answered before any of the game's code runs. In both hooks, a null from the grid leaves the
 * game's behaviour unchanged.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets the server's light engine and the grid's worker threads see the chunks of a grid being generated. */
@Mixin(ServerChunkCache.class)
public abstract class ServerChunkCacheMixin {
    /**
     * The level this cache serves. Both hooks pass it to the grid so the grid knows which level is
     * asking.
     */
    @Shadow
    @Final
    ServerLevel level;

    /** While a grid lights through the server's engine, the engine reads the grid's chunks. */
    @Inject(method = "getChunkForLighting", at = @At("RETURN"), cancellable = true)
    private void pregen$gridChunkForLighting(int chunkX, int chunkZ, CallbackInfoReturnable<LightChunk> cir) {
        // This runs at RETURN, so the game's lookup always runs first and its answer is handed to
        // the grid to decide with.
        LightChunk grid = InMemoryChunkGrid.chunkForLighting(level, chunkX, chunkZ, cir.getReturnValue());
        if (grid != null) cir.setReturnValue(grid);
    }

    /** A grid step that reads the level gets the grid's chunk instead of waiting on the server thread. */
    @Inject(method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            at = @At("HEAD"), cancellable = true)
    private void pregen$gridChunkForWorker(int chunkX, int chunkZ, ChunkStatus status, boolean create,
                                           CallbackInfoReturnable<ChunkAccess> cir) {
        // This runs at HEAD. When the grid supplies a chunk, cancelling skips the whole game body.
        // The create flag is never given to the grid.
        ChunkAccess grid = InMemoryChunkGrid.chunkForWorker(level, chunkX, chunkZ, status);
        if (grid != null) cir.setReturnValue(grid);
    }
}
