// Stand-in for Minecraft's ChunkStep (plain behaviour, not the real game).
package net.minecraft.world.level.chunk.status;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Brings a chunk to one status: NOISE has the generator put the blocks, FEATURES sets up the final
 * heightmaps, the two light steps have the light engine light it; every step then sets the status.
 */
public record ChunkStep(ChunkStatus targetStatus) {
    public CompletableFuture<ChunkAccess> apply(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache,
                                                ChunkAccess chunk) {
        if (chunk.getPersistedStatus().isOrAfter(targetStatus)) return CompletableFuture.completedFuture(chunk);
        CompletableFuture<ChunkAccess> work = CompletableFuture.completedFuture(chunk);
        // Only these four statuses do any work here, and the features step only primes heightmaps;
        // Minecraft's steps also make structure starts, biomes, surfaces, carvers, feature
        // placement and spawns.
        if (targetStatus == ChunkStatus.NOISE) {
            ServerLevel level = context.level();
            work = context.generator().fillFromNoise(Blender.empty(), level.getChunkSource().randomState(),
                    level.structureManager(), chunk);
        } else if (targetStatus == ChunkStatus.FEATURES) {
            Heightmap.primeHeightmaps(chunk, ChunkStatus.FEATURES.heightmapsAfter());
        } else if (targetStatus == ChunkStatus.INITIALIZE_LIGHT) {
            work = context.lightEngine().initializeLight(chunk, true);
        } else if (targetStatus == ChunkStatus.LIGHT) {
            work = context.lightEngine().lightChunk(chunk, true);
        }
        return work.thenApply(done -> {
            if (done instanceof ProtoChunk proto && !proto.getPersistedStatus().isOrAfter(targetStatus))
                proto.setPersistedStatus(targetStatus);
            return done;
        });
    }
}
