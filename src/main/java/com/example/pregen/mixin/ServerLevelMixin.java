/*
 * Cancels structure-start handling on a ServerLevel only when the call comes from an
 * InMemoryChunkGrid worker thread after the server has stopped. Calls on other threads, or while
 * the server runs, go through unchanged.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerLevelMixin {
    /**
     * Skips structure start handling on our worker threads once the server
     * has stopped.
     */
    @Inject(method = "onStructureStartsAvailable", at = @At("HEAD"), cancellable = true)
    private void pregen$skipWhileStopping(ChunkAccess chunk, CallbackInfo ci) {
        // The thread check runs first, so the server's state is read only on worker threads.
        if (Thread.currentThread() instanceof InMemoryChunkGrid.WorkerThread
                && ((ServerLevel) (Object) this).getServer().isStopped()) {
            ci.cancel();
        }
    }
}
