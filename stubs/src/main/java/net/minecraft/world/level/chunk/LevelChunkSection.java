// Stand-in for Minecraft's LevelChunkSection (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

import com.example.pregen.mixin.LevelChunkSectionAccessor;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 blocks and 4x4x4 biomes, with a count of the non-air blocks. */
public class LevelChunkSection implements LevelChunkSectionAccessor {
    private short nonEmptyBlockCount;
    /**
     * Changed only through its setter in this stub; Minecraft's section counts randomly ticking
     * blocks when built and on every block change.
     */
    private short tickingBlockCount;
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        if (!states.maybeHas(state -> !state.isAir())) return;
        for (int y = 0; y < 16; y++)
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++)
                    if (!states.get(x, y, z).isAir()) nonEmptyBlockCount++;
    }

    public LevelChunkSection(PalettedContainerFactory factory) {
        this(factory.createForBlockStates(), factory.createForBiomes());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState previous = useLocks ? states.getAndSet(x, y, z, state) : states.getAndSetUnchecked(x, y, z, state);
        if (!previous.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return previous;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }

    @Override
    public short pregen$getNonEmptyBlockCount() {
        return nonEmptyBlockCount;
    }

    @Override
    public void pregen$setNonEmptyBlockCount(short count) {
        nonEmptyBlockCount = count;
    }

    @Override
    public short pregen$getTickingBlockCount() {
        return tickingBlockCount;
    }

    @Override
    public void pregen$setTickingBlockCount(short count) {
        tickingBlockCount = count;
    }
}
