// Stand-in for Minecraft's NoiseBasedChunkGenerator (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.blending.Blender;

/** A flat world: the default block fills every block below y 0 that the noise range covers. */
public class NoiseBasedChunkGenerator extends ChunkGenerator implements NoiseBasedChunkGeneratorInvoker {
    private static final Codec<NoiseBasedChunkGenerator> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, NoiseBasedChunkGenerator input) {
            // Only these flat fields are written. Minecraft's codec writes the biome source and
            // the settings holder.
            NoiseGeneratorSettings settings = input.settings.value();
            return DataResult.success(ops.createMap(new TreeMap<>(Map.of("type", ops.createString("minecraft:noise"),
                    "min_y", ops.createInt(settings.noiseSettings().minY()),
                    "height", ops.createInt(settings.noiseSettings().height()),
                    "default_block", ops.createString(settings.defaultBlock().getBlock().id())))));
        }

        @Override
        public <T> DataResult<NoiseBasedChunkGenerator> parse(DynamicOps<T> ops, T input) {
            // Parsing always fails in this stub, unlike Minecraft, which reads a generator back.
            return DataResult.error(() -> "Chunk generators are not parsed by this stand-in");
        }
    };

    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource,
                                    Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    protected Codec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(level);
        // Ignores x, z, the type and the random state, and returns the top of the fill clamped
        // into the noise range. Minecraft finds the height by sampling the noise column.
        return Math.max(noise.minY(), Math.min(0, noise.minY() + noise.height()));
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random, StructureManager structures,
                                                        ChunkAccess chunk) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        // The future is already complete and blender and random are ignored. Minecraft fills
        // sections asynchronously from sampled noise.
        return CompletableFuture.completedFuture(doFill(blender, structures, random, chunk,
                Math.floorDiv(noise.minY(), noise.getCellHeight()), Math.floorDiv(noise.height(), noise.getCellHeight())));
    }

    /** A NoiseChunk over the chunk's columns and build height, with no structures and no fluid. */
    private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structureManager, Blender blender,
                                        RandomState random) {
        NoiseSettings noise = settings.value().noiseSettings().clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        // Passes the beardifier marker and a picker that always gives air. Minecraft passes a
        // beardifier built from the chunk's structures and the settings' fluid picker.
        return new NoiseChunk(16 / noise.getCellWidth(), random, QuartPos.fromBlock(chunk.getPos().getMinBlockX()),
                QuartPos.fromBlock(chunk.getPos().getMinBlockZ()), noise, DensityFunctions.BeardifierMarker.INSTANCE,
                settings.value(), (x, y, z) -> Blocks.AIR.defaultBlockState(), blender);
    }

    /** Each quart of each section takes the biome source's biome there. */
    private void doCreateBiomes(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        int quartX = QuartPos.fromBlock(chunk.getPos().getMinBlockX()), quartZ = QuartPos.fromBlock(chunk.getPos().getMinBlockZ());
        for (int index = 0; index < chunk.getSectionsCount(); index++) {
            PalettedContainer<Holder<Biome>> biomes = chunk.getSection(index).getBiomes();
            int quartY = QuartPos.fromBlock(chunk.getSectionYFromSectionIndex(index) << 4);
            for (int x = 0; x < 4; x++)
                for (int y = 0; y < 4; y++)
                    for (int z = 0; z < 4; z++)
                        biomes.getAndSetUnchecked(x, y, z,
                                biomeSource.getNoiseBiome(quartX + x, quartY + y, quartZ + z, random.sampler()));
        }
    }

    private ChunkAccess doFill(Blender blender, StructureManager structures, RandomState random, ChunkAccess chunk,
                               int minCellY, int cellCountY) {
        BlockState block = settings.value().defaultBlock();
        int cellHeight = settings.value().noiseSettings().getCellHeight();
        Heightmap oceanFloor = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap worldSurface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        for (int y = minCellY * cellHeight; y < Math.min(0, (minCellY + cellCountY) * cellHeight); y++) {
            LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    section.setBlockState(x, y & 15, z, block, false);
                    oceanFloor.update(x, y, z, block);
                    worldSurface.update(x, y, z, block);
                }
            }
        }
        return chunk;
    }

    @Override
    public void callDoCreateBiomes(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk) {
        doCreateBiomes(blender, random, structures, chunk);
    }

    @Override
    public ChunkAccess callDoFill(Blender blender, StructureManager structures, RandomState random, ChunkAccess chunk,
                                  int minCellY, int cellCountY) {
        return doFill(blender, structures, random, chunk, minCellY, cellCountY);
    }
}
