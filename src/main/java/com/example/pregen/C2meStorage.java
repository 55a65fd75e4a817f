/*
 * Gives the pregenerator the executor, region storage and pending-save cache of an IOWorker whose
 * backend holds these in fields named executor, storage and cache. The fields are read by
 * reflection. The generator then uses them to run tasks on the storage executor, reach region
 * files, and inspect or overwrite a chunk's queued save. `of` must succeed first: it gathers the
 * fields and the left/right accessors of the queued Either values. Any reflective or type failure
 * there becomes one IllegalStateException carrying configuration advice.
 */
package com.example.pregen;

import com.example.pregen.mixin.RegionFileStorageAccessor;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

/**
 * Access to an {@link IOWorker} whose backend was replaced by C2ME: its executor, region
 * storage and pending-write cache are read by reflection from the backend's fields.
 */
final class C2meStorage implements WorldChunkIO.StorageThread {
    private final IOWorker worker;
    private final Executor executor;
    private final RegionFileStorageAccessor storage;
    private final Long2ReferenceMap<?> cache;
    private final Method left;
    private final Method right;

    private C2meStorage(IOWorker worker, Executor executor, RegionFileStorage storage,
                        Long2ReferenceMap<?> cache, Method left, Method right) {
        this.worker = worker;
        this.executor = executor;
        this.storage = (RegionFileStorageAccessor) storage;
        this.cache = cache;
        this.left = left;
        this.right = right;
    }

    static C2meStorage of(IOWorker worker) {
        try {
            // The backend's runtime class, not IOWorker's, is where the other three fields are
            // searched, superclasses included.
            Object backend = field(worker.getClass(), "backend").get(worker);
            Class<?> type = backend.getClass();
            Executor executor = (Executor) field(type, "executor").get(backend);
            RegionFileStorage storage = (RegionFileStorage) field(type, "storage").get(backend);
            Long2ReferenceMap<?> cache = (Long2ReferenceMap<?>) field(type, "cache").get(backend);
            // Resolved through the backend's own class loader.
            Class<?> either = Class.forName("com.ibm.asyncutil.util.Either", false, type.getClassLoader());
            // A backend whose fields exist but are still null is rejected the same way as one
            // lacking them, through the catch below.
            if (executor == null || storage == null || cache == null)
                throw new NoSuchFieldException("unset storage fields");
            return new C2meStorage(worker, executor, storage, cache, either.getMethod("left"), either.getMethod("right"));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("This world's chunk storage (" + worker.getClass().getName()
                    + ") is not Minecraft's, and not a C2ME version Ultra Fast Pregen can write to."
                    + " With C2ME, set ioSystem.replaceImpl = false in config/c2me.toml (a fork of it:"
                    + " the same setting in its own config)", e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // Returns the first declaration found walking up from the runtime class, so a subclass
        // field shadows a parent's; setAccessible lets private fields be read.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    @Override
    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        // The future's executor is queue, so the task itself runs on the storage executor.
        return CompletableFuture.supplyAsync(task, this::queue);
    }

    /** Hands the task to the storage's executor from the common pool. */
    private void queue(Runnable task) {
        // The submitting thread only posts to the common pool; the common pool thread is what
        // calls executor.execute.
        ForkJoinPool.commonPool().execute(() -> executor.execute(task));
    }

    @Override
    public RegionFileStorageAccessor storage() {
        return storage;
    }

    @Override
    public WorldChunkIO.QueuedSave queued(ChunkPos pos) {
        long key = Mc.pack(pos);
        Object entry = cache.get(key);
        // get alone cannot tell an absent key from one mapped to null; only a truly absent key
        // gives null, while a null entry becomes a completed future of null.
        if (entry == null && !cache.containsKey(key)) return null;
        CompletableFuture<?> data = entry instanceof CompletionStage<?> stage
                ? stage.toCompletableFuture()
                : CompletableFuture.completedFuture(entry);
        return new WorldChunkIO.QueuedSave() {
            @Override
            public boolean isFullyGenerated() {
                // The queued entry is an Either holding the chunk's NBT or its serialized
                // bytes; anything not yet readable counts as fully generated.
                if (!data.isDone() || data.isCompletedExceptionally()) return true;
                Object either = data.getNow(null);
                // A save that completed with null counts as not fully generated.
                if (either == null) return false;
                try {
                    Optional<?> tag = (Optional<?>) left.invoke(either);
                    if (tag.isPresent()) return WorldChunkIO.isFullyGenerated((CompoundTag) tag.get());
                    Optional<?> bytes = (Optional<?>) right.invoke(either);
                    // An Either with neither side present counts as fully generated.
                    return bytes.isEmpty() || WorldChunkIO.isFullyGenerated((byte[]) bytes.get());
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // If the Either cannot be read reflectively, the chunk is treated as fully
                    // generated, as with an unfinished entry.
                    return true;
                }
            }

            @Override
            public void replaceWith(CompoundTag replacement) {
                // The replacement goes through the worker's own store rather than into the cache
                // directly.
                worker.store(pos, replacement);
            }
        };
    }
}
