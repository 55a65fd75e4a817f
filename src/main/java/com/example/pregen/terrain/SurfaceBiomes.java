package com.example.pregen.terrain;

import com.example.pregen.mixin.BiomeManagerAccessor;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The biome lookup of the chunk whose surface this thread is building: the same answers as the
 * BiomeManager, memoized per quart (FeatureBiomes), and the set of biomes the chunk can see.
 */
public final class SurfaceBiomes implements Function<BlockPos, Holder<Biome>> {
    /** Set fastpregen.surfaceBiomes=false to disable. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.surfaceBiomes", "true"));

    private static final ThreadLocal<SurfaceBiomes> CURRENT = new ThreadLocal<>();

    private final ChunkAccess chunk;
    private final BiomeManager.NoiseBiomeSource source;
    private final BiomeManager biomes;
    private Set<Holder<Biome>> possible;

    private SurfaceBiomes(BiomeManager manager, ChunkAccess chunk) {
        this.chunk = chunk;
        BiomeManagerAccessor access = (BiomeManagerAccessor) (Object) manager;
        this.source = access.pregen$getNoiseBiomeSource();
        // Only the exact vanilla class is replaced by the memo; a subclass may answer otherwise.
        this.biomes = manager.getClass() == BiomeManager.class
                ? new FeatureBiomes(source, access.pregen$getBiomeZoomSeed()) : manager;
    }

    /** Arms the lookup for this chunk, replacing whatever an earlier surface left on this thread. */
    public static void beginSurface(BiomeManager manager, ChunkAccess chunk) {
        CURRENT.set(new SurfaceBiomes(manager, chunk));
    }

    /** Safe without a beginSurface. */
    public static void endSurface() {
        CURRENT.remove();
    }

    /** The lookup armed for this chunk on this thread, or null. */
    public static SurfaceBiomes forContext(ChunkAccess chunk) {
        SurfaceBiomes current = CURRENT.get();
        return current != null && current.chunk == chunk ? current : null;
    }

    @Override
    public Holder<Biome> apply(BlockPos pos) {
        return biomes.getBiome(pos);
    }

    /** Every biome apply can answer for a block of the chunk: the noise biomes of the quarts the zoom reaches. */
    public Set<Holder<Biome>> possible() {
        if (possible == null) {
            Set<Holder<Biome>> found = new HashSet<>();
            int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ(), minY = chunk.getMinY();
            // The zoom looks at the quart of (block - 2) and the one after it on each axis.
            for (int qx = minX - 2 >> 2; qx <= (minX + 13 >> 2) + 1; qx++)
                for (int qz = minZ - 2 >> 2; qz <= (minZ + 13 >> 2) + 1; qz++)
                    for (int qy = minY - 2 >> 2; qy <= (minY + chunk.getHeight() - 3 >> 2) + 1; qy++)
                        found.add(source.getNoiseBiome(qx, qy, qz));
            possible = found;
        }
        return possible;
    }
}
