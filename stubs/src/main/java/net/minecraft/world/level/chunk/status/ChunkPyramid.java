// Stand-in for Minecraft's ChunkPyramid (plain behaviour, not the real game).
package net.minecraft.world.level.chunk.status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The step that brings a chunk to each status. */
public final class ChunkPyramid {
    public static final ChunkPyramid GENERATION_PYRAMID = new ChunkPyramid();

    private final Map<ChunkStatus, ChunkStep> steps = new ConcurrentHashMap<>();

    private ChunkPyramid() {
    }

    public ChunkStep getStepTo(ChunkStatus status) {
        // Made on demand here; Minecraft prebuilds every step.
        return steps.computeIfAbsent(status, ChunkStep::new);
    }
}
