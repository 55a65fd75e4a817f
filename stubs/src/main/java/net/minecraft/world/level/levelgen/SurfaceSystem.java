// Stand-in for Minecraft's SurfaceSystem (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.SurfaceSystemAccessor;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Replaces default blocks with what the surface rule gives, column by column, from the surface down. */
public class SurfaceSystem implements SurfaceSystemAccessor {
    private final BlockState defaultBlock;

    public SurfaceSystem(BlockState defaultBlock) {
        this.defaultBlock = defaultBlock;
    }

    @Override
    public BlockState pregen$getDefaultBlock() {
        return defaultBlock;
    }

    public void buildSurface(RandomState randomState, BiomeManager biomeManager, boolean useLegacyRandomSource,
                             WorldGenerationContext generationContext, ChunkAccess chunk, NoiseChunk noiseChunk,
                             SurfaceRules.RuleSource ruleSource, Set<Holder<Biome>> possibleBiomes) {
        SurfaceRules.Context context = new SurfaceRules.Context(this, chunk, generationContext, biomeManager::getBiome);
        SurfaceRules.SurfaceRule rule = ruleSource.apply(context);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int blockX = chunk.getPos().getMinBlockX() + x, blockZ = chunk.getPos().getMinBlockZ() + z;
                context.updateXZ(blockX, blockZ);
                for (int y = surface.getFirstAvailable(x, z) - 1; y >= chunk.getMinY(); y--) {
                    if (chunk.getBlockState(pos.set(blockX, y, blockZ)) != defaultBlock) continue;
                    // Passes zero stone depths and no water height, where Minecraft counts the
                    // solid blocks above and below and tracks the fluid surface.
                    context.updateY(0, 0, Integer.MIN_VALUE, blockX, y, blockZ);
                    BlockState state = rule.tryApply(blockX, y, blockZ);
                    if (state != null) chunk.setBlockState(pos.set(blockX, y, blockZ), state);
                }
            }
        }
    }
}
