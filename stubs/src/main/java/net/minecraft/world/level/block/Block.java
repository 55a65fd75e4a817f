// Stand-in for Minecraft's Block (plain behaviour, not the real game).
package net.minecraft.world.level.block;

import net.minecraft.core.IdMapper;
import net.minecraft.world.level.block.state.BlockState;

/** A block with one state, known by its id (for example "minecraft:stone"). */
public class Block {
    /** Every block state, numbered in the order blocks are made; palettes store these ids. */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    private final String id;
    private final BlockState defaultState;

    public Block(String id, boolean air, boolean fluid) {
        this.id = id;
        this.defaultState = new BlockState(this, air, fluid);
        // Numbered as the block is made; the game numbers all states in one pass after every block
        // is registered.
        BLOCK_STATE_REGISTRY.add(defaultState);
    }

    public String id() {
        return id;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
