/*
 * Opens three private parts of the IO worker: its region file storage, its map of saves not yet
 * written, and its task submission. A caller that submits through pregen$submitTask and reads the
 * map inside that task works on the worker's thread, in order with the worker's own saves.
 */
package com.example.pregen.mixin;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The IO worker's region storage, its queued saves and its own thread, so frames are written in turn with its saves. */
@Mixin(IOWorker.class)
public interface IOWorkerAccessor {
    @Accessor("storage")
    RegionFileStorage pregen$getStorage();

    /** Saves not yet written, by chunk; the values are IOWorkerPendingStoreAccessor. */
    @Accessor("pendingWrites")
    Map<ChunkPos, ?> pregen$getPendingWrites();

    /** Runs the task on the worker's thread. */
    @Invoker("submitTask")
    <T> CompletableFuture<T> pregen$submitTask(Supplier<T> task);
}
