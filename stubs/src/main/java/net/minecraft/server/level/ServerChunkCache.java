// Stand-in for Minecraft's ServerChunkCache (plain behaviour, not the real game).
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

/** A level's chunk source: its generator, its light engine, and its chunk map with the chunk storage. */
public class ServerChunkCache implements LightChunkGetter {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ThreadedLevelLightEngine lightEngine;

    public ServerChunkCache(ServerLevel level, Path dimensionFolder, ChunkGenerator generator, boolean skyLight) {
        this.level = level;
        this.generator = generator;
        // This is built from zero density functions whatever the generator or seed, while the game
        // builds it from the generator's noise settings and the world seed.
        this.randomState = new RandomState(new NoiseRouter(DensityFunctions.zero(), DensityFunctions.zero(),
                DensityFunctions.zero()));
        this.chunkMap = new ChunkMap(dimensionFolder.resolve("region"));
        this.lightEngine = ThreadedLevelLightEngine.create(this, skyLight);
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ThreadedLevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /** A chunk the server holds, or null. */
    @Override
    public LightChunk getChunkForLighting(int x, int z) {
        ChunkHolder holder = chunkMap.pregen$getVisibleChunk(net.minecraft.world.level.ChunkPos.pack(x, z));
        return holder != null ? holder.getLatestChunk() : null;
    }

    @Override
    public BlockGetter getLevel() {
        return level;
    }

    void close() throws IOException {
        lightEngine.close();
        chunkMap.close();
    }
}
