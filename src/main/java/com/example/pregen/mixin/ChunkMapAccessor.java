/*
 * Each method maps onto one ChunkMap member: the three invokers take a chunk position given as a
 * long, and the accessor returns the pending-unload map.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.function.IntSupplier;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** ChunkMap internals the pregen chunk source needs: its chunk holders, queue levels and pending unloads. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {

    @Invoker("getUpdatingChunkIfPresent")
    net.minecraft.server.level.ChunkHolder pregen$getUpdatingChunk(long chunkPos);

    @Invoker("getVisibleChunkIfPresent")
    net.minecraft.server.level.ChunkHolder pregen$getVisibleChunk(long chunkPos);

    @Invoker("getChunkQueueLevel")
    IntSupplier pregen$getChunkQueueLevel(long chunkPos);

    /**
     * Returns ChunkMap's own map, so changes made through it are seen by ChunkMap directly.
     */
    @Accessor("pendingUnloads")
    Long2ObjectLinkedOpenHashMap<net.minecraft.server.level.ChunkHolder> pregen$getPendingUnloads();
}
