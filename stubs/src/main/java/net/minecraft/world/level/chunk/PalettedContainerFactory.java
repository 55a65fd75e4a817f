// Stand-in for Minecraft's PalettedContainerFactory (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Makes a level's block and biome containers and the codecs that save them. */
public record PalettedContainerFactory(
        Strategy<BlockState> blockStatesStrategy, BlockState defaultBlockState,
        Codec<PalettedContainer<BlockState>> blockStatesContainerCodec,
        Strategy<Holder<Biome>> biomeStrategy, Holder<Biome> defaultBiome,
        Codec<PalettedContainer<Holder<Biome>>> biomeContainerCodec) {

    /** Biomes are saved by their key ("minecraft:plains") and read back among the biomes this factory has seen. */
    public static PalettedContainerFactory create(Holder<Biome> defaultBiome) {
        Strategy<BlockState> blocks = Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);
        Strategy<Holder<Biome>> biomes = Strategy.createForBiomes();
        Map<String, Holder<Biome>> known = new ConcurrentHashMap<>();
        defaultBiome.unwrapKey().ifPresent(key -> known.put(key.identifier().toString(), defaultBiome));
        Codec<Holder<Biome>> biomeCodec = new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<Biome> input) {
                if (input.unwrapKey().isEmpty()) return DataResult.error(() -> "Biome has no key: " + input);
                String name = input.unwrapKey().get().identifier().toString();
                known.putIfAbsent(name, input);
                return DataResult.success(ops.createString(name));
            }

            @Override
            public <T> DataResult<Holder<Biome>> parse(DynamicOps<T> ops, T input) {
                // Only the default biome or biomes already encoded can be read back here; in
                // Minecraft the biome palette codec looks names up in the biome registry, so any
                // registered biome parses.
                String name = ops.getStringValue(input).result().orElse("");
                Holder<Biome> biome = known.get(name);
                return biome != null ? DataResult.success(biome) : DataResult.error(() -> "Unknown biome: " + name);
            }
        };
        BlockState air = Blocks.AIR.defaultBlockState();
        return new PalettedContainerFactory(blocks, air, PalettedContainer.codecRW(BlockState.CODEC, blocks, air),
                biomes, defaultBiome, PalettedContainer.codecRW(biomeCodec, biomes, defaultBiome));
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(defaultBlockState, blockStatesStrategy);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(defaultBiome, biomeStrategy);
    }
}
