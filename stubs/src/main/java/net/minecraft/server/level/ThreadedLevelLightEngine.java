// Stand-in for Minecraft's ThreadedLevelLightEngine (plain behaviour, not the real game).
package net.minecraft.server.level;

import com.example.pregen.LitChunkTaker;
import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The server's light engine: its tasks run one after another on its own light thread. A chunk
 * handed in for lighting is the one the engine reads while it lights it. The engine made by
 * create() also takes lit chunks (LitChunkTaker), as the mixin adds to the game's engine; the
 * type itself does not, so the project's instanceof test on it stays legal.
 */
public class ThreadedLevelLightEngine extends LevelLightEngine implements ThreadedLevelLightEngineInvoker, AutoCloseable {
    private final Map<Long, ChunkAccess> lighting;
    private final ExecutorService lightThread = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Light thread");
        thread.setDaemon(true);
        return thread;
    });
    private final ChunkTaskDispatcher taskDispatcher = new ChunkTaskDispatcher(lightThread);

    public static ThreadedLevelLightEngine create(LightChunkGetter chunks, boolean skyLight) {
        return new Taking(chunks, skyLight);
    }

    protected ThreadedLevelLightEngine(LightChunkGetter chunks, boolean skyLight) {
        this(chunks, skyLight, new ConcurrentHashMap<>());
    }

    private ThreadedLevelLightEngine(LightChunkGetter chunks, boolean skyLight, Map<Long, ChunkAccess> lighting) {
        // A chunk that is being lit is looked up in the lighting map before the chunk source is
        // asked; the game's engine reads every chunk through the chunk source alone.
        super(new LightChunkGetter() {
            @Override
            public LightChunk getChunkForLighting(int x, int z) {
                ChunkAccess chunk = lighting.get(ChunkPos.pack(x, z));
                return chunk != null ? chunk : chunks.getChunkForLighting(x, z);
            }

            @Override
            public BlockGetter getLevel() {
                return chunks.getLevel();
            }
        }, true, skyLight);
        this.lighting = lighting;
    }

    <T> CompletableFuture<T> task(ChunkPos pos, Supplier<T> work) {
        CompletableFuture<T> done = new CompletableFuture<>();
        taskDispatcher.submit(() -> {
            try {
                done.complete(work.get());
            } catch (Throwable failure) {
                done.completeExceptionally(failure);
            }
        }, pos.pack(), () -> 0);
        return done;
    }

    void markSections(ChunkAccess chunk) {
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            if (!chunk.getSections()[index].hasOnlyAir()) {
                updateSectionStatus(SectionPos.of(chunk.getPos(), chunk.getSectionYFromSectionIndex(index)), false);
            }
        }
    }

    public CompletableFuture<ChunkAccess> initializeLight(ChunkAccess chunk, boolean lightEnabled) {
        return task(chunk.getPos(), () -> {
            markSections(chunk);
            setLightEnabled(chunk.getPos(), lightEnabled);
            return chunk;
        });
    }

    public CompletableFuture<ChunkAccess> lightChunk(ChunkAccess chunk, boolean sourcesTrusted) {
        return task(chunk.getPos(), () -> {
            lighting.put(chunk.getPos().pack(), chunk);
            try {
                // sourcesTrusted is ignored and light sources are always propagated here, while
                // the game skips propagation when that flag is true.
                propagateLightSources(chunk.getPos());
                while (hasLightWork()) runLightUpdates();
            } finally {
                lighting.remove(chunk.getPos().pack());
            }
            chunk.setLightCorrect(true);
            return chunk;
        });
    }

    /** Completes once the tasks submitted before it have run. */
    public CompletableFuture<?> waitForPendingTasks(int chunkX, int chunkZ) {
        return task(new ChunkPos(chunkX, chunkZ), () -> null);
    }

    /** Tasks run as they are submitted, so there is no update to schedule. */
    public void tryScheduleUpdate() {
    }

    /** The chunk's holder is gone: its light layers are dropped. */
    @Override
    public void callUpdateChunkStatus(ChunkPos pos) {
        task(pos, () -> {
            for (int section = getMinLightSection(); section < getMinLightSection() + getLightSectionCount(); section++) {
                queueSectionData(LightLayer.BLOCK, SectionPos.of(pos, section), null);
                queueSectionData(LightLayer.SKY, SectionPos.of(pos, section), null);
            }
            return null;
        });
    }

    @Override
    public void close() {
        lightThread.shutdown();
    }

    private static final class Taking extends ThreadedLevelLightEngine implements LitChunkTaker {
        private Taking(LightChunkGetter chunks, boolean skyLight) {
            super(chunks, skyLight);
        }

        @Override
        public CompletableFuture<?> pregen$takeLitChunk(ChunkAccess chunk, DataLayer[] block, DataLayer[] sky) {
            ChunkPos pos = chunk.getPos();
            chunk.setLightCorrect(false);
            return task(pos, () -> {
                retainData(pos, true);
                for (int index = 0; index < sky.length; index++) {
                    SectionPos section = SectionPos.of(pos, getMinLightSection() + index);
                    if (block[index] != null && !block[index].isEmpty()) queueSectionData(LightLayer.BLOCK, section, block[index]);
                    if (sky[index] != null) queueSectionData(LightLayer.SKY, section, sky[index]);
                }
                markSections(chunk);
                setLightEnabled(pos, true);
                retainData(pos, false);
                chunk.setLightCorrect(true);
                return null;
            });
        }
    }
}
