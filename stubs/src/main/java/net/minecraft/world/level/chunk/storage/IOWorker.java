// Stand-in for Minecraft's IOWorker (plain behaviour, not the real game).
package net.minecraft.world.level.chunk.storage;

import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.IOWorkerPendingStoreAccessor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Reads and writes one region folder on its own thread. A stored chunk waits in pendingWrites
 * until the task queued after it writes it; loads see a pending save first.
 */
public class IOWorker implements IOWorkerAccessor, AutoCloseable {
    private final RegionFileStorage storage;
    /** Touched on the worker thread only. */
    private final Map<ChunkPos, PendingStore> pendingWrites = new LinkedHashMap<>();
    private final ExecutorService executor;

    static final class PendingStore implements IOWorkerPendingStoreAccessor {
        private final CompoundTag data;

        PendingStore(CompoundTag data) {
            this.data = data;
        }

        @Override
        public CompoundTag pregen$getData() {
            return data;
        }
    }

    public IOWorker(Path folder) {
        this.storage = new RegionFileStorage(folder);
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "IO-Worker-" + folder.getFileName());
            thread.setDaemon(true);
            return thread;
        });
    }

    private <T> CompletableFuture<T> submitTask(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, executor);
    }

    public CompletableFuture<Void> store(ChunkPos pos, CompoundTag tag) {
        return submitTask(() -> pendingWrites.put(pos, new PendingStore(tag)))
                .thenCompose(ignored -> submitTask(() -> {
                    // This follow-up task writes only this chunk's entry, while Minecraft's
                    // IOWorker writes the oldest pending entry on each pass.
                    PendingStore pending = pendingWrites.remove(pos);
                    if (pending != null) write(pos, pending.data);
                    return null;
                }));
    }

    private void write(ChunkPos pos, CompoundTag tag) {
        try {
            storage.write(pos, tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) {
        return submitTask(() -> {
            PendingStore pending = pendingWrites.get(pos);
            if (pending != null) return Optional.ofNullable(pending.data).map(CompoundTag::copy);
            try {
                return Optional.ofNullable(storage.read(pos));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes what is pending, then closes the region files. */
    @Override
    public void close() throws IOException {
        submitTask(() -> {
            pendingWrites.forEach((pos, pending) -> write(pos, pending.data));
            pendingWrites.clear();
            return null;
        }).join();
        executor.shutdown();
        storage.close();
    }

    @Override
    public RegionFileStorage pregen$getStorage() {
        return storage;
    }

    @Override
    public Map<ChunkPos, ?> pregen$getPendingWrites() {
        return pendingWrites;
    }

    @Override
    public <T> CompletableFuture<T> pregen$submitTask(Supplier<T> task) {
        return submitTask(task);
    }
}
