// Stand-in for Minecraft's GenerationChunkHolder (plain behaviour, not the real game).
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Holds one chunk position's chunk while it is generated; subclasses say where the chunk is. */
public abstract class GenerationChunkHolder {
    protected final ChunkPos pos;

    protected GenerationChunkHolder(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public abstract int getTicketLevel();

    public abstract int getQueueLevel();

    protected abstract void addSaveDependency(CompletableFuture<?> saveFuture);

    /** The chunk if it has reached the status, else null. */
    public abstract ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status);

    public abstract ChunkAccess getChunkIfPresent(ChunkStatus status);

    /** The chunk at whatever status it has reached, or null. */
    public abstract ChunkAccess getLatestChunk();

    public abstract ChunkStatus getPersistedStatus();
}
