// Stand-in for Minecraft's Heightmap (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Per column of a chunk, the first free y above the highest block the type counts as opaque. The raw data packs
 * each column's height above the chunk's bottom, in as many bits as the chunk height needs, with no entry split
 * between two longs.
 */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] heights = new int[256];
    private final int bits;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        this.bits = 32 - Integer.numberOfLeadingZeros(chunk.getHeight());
    }

    /** Reads the heights of the given types from the chunk's blocks. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap heightmap = chunk.getOrCreateHeightmapUnprimed(type);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    heightmap.scanDown(x, chunk.getMaxY(), z);
                }
            }
        }
    }

    /** Call after a block changed; true when the column's height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y < first - 1) return false;
        if (type.isOpaque().test(state)) {
            if (y < first) return false;
            heights[x + z * 16] = y + 1 - chunk.getMinY();
            return true;
        }
        if (y != first - 1) return false;
        scanDown(x, y - 1, z);
        return true;
    }

    private void scanDown(int x, int fromY, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int blockX = chunk.getPos().getMinBlockX() + x, blockZ = chunk.getPos().getMinBlockZ() + z;
        int y = fromY;
        while (y >= chunk.getMinY() && !type.isOpaque().test(chunk.getBlockState(pos.set(blockX, y, blockZ)))) y--;
        heights[x + z * 16] = y + 1 - chunk.getMinY();
    }

    public int getFirstAvailable(int x, int z) {
        return heights[x + z * 16] + chunk.getMinY();
    }

    public long[] getRawData() {
        int perLong = 64 / bits;
        long[] data = new long[(256 + perLong - 1) / perLong];
        for (int i = 0; i < 256; i++) {
            data[i / perLong] |= (long) heights[i] << i % perLong * bits;
        }
        return data;
    }

    public void setRawData(ChunkAccess chunk, Types type, long[] data) {
        // The chunk and type arguments are ignored and the data length is never checked. Minecraft
        // re-primes from the chunk when the length does not match.
        int perLong = 64 / bits;
        for (int i = 0; i < 256; i++) {
            heights[i] = (int) (data[i / perLong] >>> i % perLong * bits & (1L << bits) - 1);
        }
    }

    public enum Types {
        WORLD_SURFACE_WG(false, Types::notAir),
        WORLD_SURFACE(true, Types::notAir),
        /**
         * solid counts any block that is neither air nor fluid. Minecraft's ocean-floor types
         * count blocks that block motion.
         */
        OCEAN_FLOOR_WG(false, Types::solid),
        OCEAN_FLOOR(true, Types::solid),
        /**
         * Both motion types count every non-air block here. Minecraft counts blocks that block
         * motion or hold fluid, and the no-leaves type also skips leaves.
         */
        MOTION_BLOCKING(true, Types::notAir),
        MOTION_BLOCKING_NO_LEAVES(true, Types::notAir);

        private final boolean keepAfterWorldgen;
        private final Predicate<BlockState> opaque;

        Types(boolean keepAfterWorldgen, Predicate<BlockState> opaque) {
            this.keepAfterWorldgen = keepAfterWorldgen;
            this.opaque = opaque;
        }

        private static boolean notAir(BlockState state) {
            return !state.isAir();
        }

        /** Neither air nor fluid. */
        private static boolean solid(BlockState state) {
            return !state.isAir() && state.getFluidState().isEmpty();
        }

        public String getSerializationKey() {
            return name();
        }

        public boolean keepAfterWorldgen() {
            return keepAfterWorldgen;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
