// Stand-in for Minecraft's ChunkHolder (plain behaviour, not the real game).
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** A chunk the server holds loaded, with its ticket level. */
public class ChunkHolder extends GenerationChunkHolder {
    private final ChunkAccess chunk;
    private final int ticketLevel;

    public ChunkHolder(ChunkAccess chunk, int ticketLevel) {
        super(chunk.getPos());
        this.chunk = chunk;
        this.ticketLevel = ticketLevel;
    }

    @Override
    public int getTicketLevel() {
        return ticketLevel;
    }

    @Override
    public int getQueueLevel() {
        return ticketLevel;
    }

    /**
     * The body is empty here, so a save leaves the holder nothing to wait on; the game's holder
     * chains the future into its pending save.
     */
    @Override
    protected void addSaveDependency(CompletableFuture<?> saveFuture) {
    }

    @Override
    public ChunkAccess getChunkIfPresentUnchecked(ChunkStatus status) {
        return chunk.getPersistedStatus().isOrAfter(status) ? chunk : null;
    }

    @Override
    public ChunkAccess getChunkIfPresent(ChunkStatus status) {
        return getChunkIfPresentUnchecked(status);
    }

    @Override
    public ChunkAccess getLatestChunk() {
        return chunk;
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return chunk.getPersistedStatus();
    }
}
