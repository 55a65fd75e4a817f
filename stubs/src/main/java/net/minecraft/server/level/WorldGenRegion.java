// Stand-in for Minecraft's WorldGenRegion (plain behaviour, not the real game).
package net.minecraft.server.level;

import net.minecraft.core.SectionPos;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.Heightmap;

/** The chunks one generation step may touch: the holders in its cache around the centre chunk. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final StaticCache2D<GenerationChunkHolder> cache;
    private final ChunkStep generatingStep;
    private final ChunkAccess center;
    private final BiomeManager biomeManager;

    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep generatingStep,
                          ChunkAccess center) {
        this.level = level;
        this.cache = cache;
        this.generatingStep = generatingStep;
        this.center = center;
        this.biomeManager = new BiomeManager((x, y, z) -> level.getChunkSource().getGenerator().getBiomeSource()
                .getNoiseBiome(x, y, z, level.getChunkSource().randomState().sampler()),
                BiomeManager.obfuscateSeed(level.getSeed()));
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    /**
     * Any position in the cache counts as present here; the game's WorldGenRegion counts only
     * chunks within the reach of the step's direct dependencies around the centre.
     */
    public boolean hasChunk(int x, int z) {
        return cache.contains(x, z);
    }

    public ChunkAccess getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.EMPTY);
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status) {
        return getChunk(x, z, status, true);
    }

    /** The cached holder's chunk if it has reached the status; a required chunk that has not is an error. */
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) {
        ChunkAccess chunk = hasChunk(x, z) ? cache.get(x, z).getChunkIfPresentUnchecked(status) : null;
        if (chunk == null && required) {
            throw new IllegalStateException("Requested chunk unavailable during world gen: " + x + ", " + z
                    + " at " + status + " in the step to " + generatingStep.targetStatus());
        }
        return chunk;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))
                .getOrCreateHeightmapUnprimed(type).getFirstAvailable(x & 15, z & 15);
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }
}
