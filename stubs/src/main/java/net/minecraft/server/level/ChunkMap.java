// Stand-in for Minecraft's ChunkMap (plain behaviour, not the real game).
package net.minecraft.server.level;

import com.example.pregen.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.nio.file.Path;
import java.util.function.IntSupplier;

import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

/**
 * A level's loaded chunk holders and its chunk storage (the region folder). The stand-in server
 * loads no chunks by itself; the maps hold what is put in. Touched on the server thread.
 */
public class ChunkMap extends SimpleRegionStorage implements ChunkMapAccessor {
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads = new Long2ObjectLinkedOpenHashMap<>();

    public ChunkMap(Path regionFolder) {
        super(regionFolder);
    }

    @Override
    public ChunkHolder pregen$getUpdatingChunk(long chunkPos) {
        return updatingChunkMap.get(chunkPos);
    }

    @Override
    public ChunkHolder pregen$getVisibleChunk(long chunkPos) {
        return visibleChunkMap.get(chunkPos);
    }

    @Override
    public IntSupplier pregen$getChunkQueueLevel(long chunkPos) {
        // A missing holder gives Integer.MAX_VALUE here; the game caps this level at its lowest
        // queue priority, for missing holders as well.
        return () -> {
            ChunkHolder holder = visibleChunkMap.get(chunkPos);
            return holder != null ? holder.getQueueLevel() : Integer.MAX_VALUE;
        };
    }

    @Override
    public Long2ObjectLinkedOpenHashMap<ChunkHolder> pregen$getPendingUnloads() {
        return pendingUnloads;
    }
}
