/*
 * Gives the chunk data of a queued IO worker save; the values of IOWorkerAccessor's pending map
 * are cast to this interface to read it.
 */
package com.example.pregen.mixin;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The chunk data of a save the IO worker has queued; null when the save removes the chunk. */
@Mixin(targets = "net.minecraft.world.level.chunk.storage.IOWorker$PendingStore")
public interface IOWorkerPendingStoreAccessor {
    @Accessor("data")
    CompoundTag pregen$getData();
}
