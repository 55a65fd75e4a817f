// Stand-in for Minecraft's ChunkGenerator (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Makes a chunk's terrain; each kind saves itself through its own codec. */
public abstract class ChunkGenerator {
    /** Encodes a generator with the codec of its kind; generators are never read back here. */
    public static final Codec<ChunkGenerator> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ChunkGenerator input) {
            // Writes only the kind's own fields; Minecraft's dispatch codec also records the
            // generator's type.
            return ((Codec<ChunkGenerator>) input.codec()).encodeStart(ops, input);
        }

        @Override
        public <T> DataResult<ChunkGenerator> parse(DynamicOps<T> ops, T input) {
            // Always fails in this stub, while Minecraft's codec reads generators back by their
            // type.
            return DataResult.error(() -> "Chunk generators are not parsed by this stand-in");
        }
    };

    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract Codec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** Checks the generator's setup; the plain generators have nothing that can be wrong. */
    public void validate() {
    }

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);

    /** Puts the terrain's blocks into the chunk (the NOISE step). */
    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
                                                                 StructureManager structures, ChunkAccess chunk);
}
