package com.example.pregen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The block writes a terrain pass goes through; see {@link Mc}.
 */
public final class McBlocks {
    private McBlocks() {
    }

    // A block write with no update flags.
    public static BlockState set(ChunkAccess chunk, BlockPos pos, BlockState state) {
        // Flags 0 asks for nothing beyond the write itself. place keeps the chunk's default flags.
        return chunk.setBlockState(pos, state, 0);
    }

    // The default block write.
    public static BlockState place(ChunkAccess chunk, BlockPos pos, BlockState state) {
        return chunk.setBlockState(pos, state);
    }
}
