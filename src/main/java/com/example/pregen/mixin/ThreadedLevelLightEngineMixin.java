/*
 * Feeds light data computed elsewhere into the threaded light engine for one chunk.
 * pregen$takeLitChunk clears the chunk's light-correct flag and submits two tasks through the
 * engine's dispatcher at the chunk's queue level. The pre-update task queues block and sky layers
 * and marks non-air sections. The post-update task enables light for the chunk, stops retaining
 * its data and sets the flag again. The returned future completes with that second task. The
 * method returns null when the task type enum can't be found by reflection.
 */
package com.example.pregen.mixin;

import com.example.pregen.LitChunkTaker;
import com.example.pregen.Mc;
import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.concurrent.CompletableFuture;
import java.util.function.IntSupplier;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTaskDispatcher;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds a LitChunkTaker entry point to Minecraft's threaded light engine: already computed light
 * layers are queued for a chunk as a pre-update and post-update task pair.
 */
@Mixin(ThreadedLevelLightEngine.class)
public abstract class ThreadedLevelLightEngineMixin extends LevelLightEngine implements LitChunkTaker {

    /**
     * Exists only so the class compiles as a LevelLightEngine subclass. Mixin does not merge this
     * constructor into the target.
     */
    private ThreadedLevelLightEngineMixin(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        super(chunks, blockLight, skyLight);
    }

    @Shadow
    @Final
    private ChunkMap chunkMap;

    @Shadow
    @Final
    private ChunkTaskDispatcher taskDispatcher;

    @Shadow
    @Final
    private ObjectList lightTasks;

    /**
     * The target's real method replaces this body, so the AssertionError is never reached.
     */
    @Shadow
    private void runUpdate() {
        throw new AssertionError();
    }

    @Unique
    private static final Object[] pregen$TASK_TYPES = pregen$taskTypes();

    /** Finds the engine's PRE_UPDATE/POST_UPDATE task type enum; null if it isn't there. */
    @Unique
    private static Object[] pregen$taskTypes() {
        try {
            for (Class<?> nested : ThreadedLevelLightEngine.class.getDeclaredClasses()) {
                if (!nested.isEnum()) continue;
                Object[] values = nested.getEnumConstants();
                // Matches by shape and names: exactly two constants, PRE_UPDATE first and
                // POST_UPDATE second. That order is why taskTypes[0] and taskTypes[1] are used as
                // pre-update and post-update.
                if (values != null && values.length == 2
                        && "PRE_UPDATE".equals(((Enum) values[0]).name())
                        && "POST_UPDATE".equals(((Enum) values[1]).name())) return values;
            }
            return null;
        } catch (RuntimeException | LinkageError failure) {
            // A reflection failure counts the same as not found, and every later take returns
            // null.
            return null;
        }
    }

    @Unique
    private void pregen$addTask(long chunkKey, IntSupplier priority,
                                Object taskType, Runnable task) {
        taskDispatcher.submit(() -> {
            lightTasks.add(Pair.of(taskType, task));
            // Once 1000 tasks are queued, runUpdate processes the batch right away.
            if (lightTasks.size() >= 1000) runUpdate();
        }, chunkKey, priority);
    }

    @Override
    public CompletableFuture<?> pregen$takeLitChunk(ChunkAccess chunk, DataLayer[] blockLayers,
                                                    DataLayer[] skyLayers) {
        Object[] taskTypes = pregen$TASK_TYPES;
        if (taskTypes == null) return null;
        ChunkPos pos = chunk.getPos();
        long posKey = Mc.pack(pos);
        IntSupplier level = ((ChunkMapAccessor) chunkMap).pregen$getChunkQueueLevel(posKey);

        int sectionY = getMinLightSection();
        // Stays false until the post-update task sets it back to true.
        chunk.setLightCorrect(false);

        pregen$addTask(posKey, level, taskTypes[0], () -> {
            super.retainData(pos, true);
            // Index i of each array is light section sectionY + i, starting at
            // getMinLightSection(). For example, with a minimum of -5, index 3 is section -2.
            // skyLayers sets the count, so blockLayers must be at least as long.
            for (int index = 0; index < skyLayers.length; index++) {
                SectionPos sectionPos = SectionPos.of(pos, sectionY + index);
                DataLayer blockLayer = blockLayers[index];
                // Null or empty block layers are not queued. A sky layer is skipped only when it
                // is null.
                if (blockLayer != null && !blockLayer.isEmpty())
                    super.queueSectionData(LightLayer.BLOCK, sectionPos, blockLayer);
                if (skyLayers[index] != null)
                    super.queueSectionData(LightLayer.SKY, sectionPos, skyLayers[index]);
            }

            LevelChunkSection[] sections = chunk.getSections();
            for (int index = 0; index < chunk.getSectionsCount(); index++) {
                // Only sections holding some non-air block are reported, with false meaning the
                // section is not empty.
                if (!sections[index].hasOnlyAir()) {
                    super.updateSectionStatus(
                            SectionPos.of(pos, levelHeightAccessor.getSectionYFromSectionIndex(index)),
                            false);
                }
            }
        });

        CompletableFuture<Void> taken = new CompletableFuture<>();
        // Data stays retained from the pre-update task until this task runs.
        pregen$addTask(posKey, level, taskTypes[1], () -> {
            try {
                super.setLightEnabled(pos, true);
                super.retainData(pos, false);
                chunk.setLightCorrect(true);
                taken.complete(null);
            } catch (Throwable throwable) {
                taken.completeExceptionally(throwable);
                // The future is failed first so callers waiting on it see the error, and the
                // exception is then rethrown to the task runner.
                throw throwable;
            }
        });
        return taken;
    }
}
