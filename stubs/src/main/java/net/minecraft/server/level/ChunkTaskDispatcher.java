// Stand-in for Minecraft's ChunkTaskDispatcher (plain behaviour, not the real game).
package net.minecraft.server.level;

import java.util.concurrent.Executor;
import java.util.function.IntSupplier;

/** Runs chunk tasks on its executor, in the order they are submitted. */
public class ChunkTaskDispatcher {
    private final Executor executor;

    public ChunkTaskDispatcher(Executor executor) {
        this.executor = executor;
    }

    public void submit(Runnable task, long chunkPos, IntSupplier level) {
        // Position and level are ignored here, while the game's dispatcher orders its tasks by
        // level.
        executor.execute(task);
    }
}
