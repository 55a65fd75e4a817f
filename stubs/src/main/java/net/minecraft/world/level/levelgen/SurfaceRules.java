// Stand-in for Minecraft's SurfaceRules (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import java.util.List;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Surface rules: a rule source is built once per chunk, into a rule asked per block. */
public class SurfaceRules {
    protected SurfaceRules() {}

    public static ConditionSource abovePreliminarySurface() {
        return AbovePreliminarySurface.INSTANCE;
    }

    public interface RuleSource {
        SurfaceRule apply(Context context);

        default KeyDispatchDataCodec<? extends RuleSource> codec() {
            // Throws in this stub; each of Minecraft's rule sources returns its own codec.
            throw new UnsupportedOperationException("stand-in surface rules have no codec");
        }
    }

    public interface ConditionSource {
        Condition apply(Context context);
    }

    /** The state for a block, or null when the rule does not apply there. */
    protected interface SurfaceRule {
        BlockState tryApply(int x, int y, int z);
    }

    protected interface Condition {
        boolean test();
    }

    /** Where surface building is: the column (updateXZ) and the block in it (updateY). */
    protected static final class Context {
        private final SurfaceSystem system;
        private final ChunkAccess chunk;
        private final WorldGenerationContext context;
        private final Function<BlockPos, Holder<Biome>> biomeGetter;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        private Supplier<Holder<Biome>> biome;
        private int blockX;
        private int blockZ;
        private int blockY;
        private long lastUpdateY;

        Context(SurfaceSystem system, ChunkAccess chunk, WorldGenerationContext context,
                Function<BlockPos, Holder<Biome>> biomeGetter) {
            this.system = system;
            this.chunk = chunk;
            this.context = context;
            this.biomeGetter = biomeGetter;
        }

        void updateXZ(int blockX, int blockZ) {
            this.blockX = blockX;
            this.blockZ = blockZ;
        }

        void updateY(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int x, int y, int z) {
            // The stone depths and water height are ignored, where Minecraft's context keeps them
            // for its stone-depth and water conditions.
            lastUpdateY++;
            blockY = y;
            biome = Suppliers.memoize(() -> biomeGetter.apply(pos.set(x, y, z)));
        }

        /** The surface level of the current column. */
        private int getMinSurfaceLevel() {
            // Reads the world-surface heightmap; Minecraft derives this level from the noise
            // chunk's preliminary surface.
            return chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG)
                    .getFirstAvailable(blockX & 15, blockZ & 15);
        }
    }

    enum AbovePreliminarySurface implements ConditionSource {
        INSTANCE;

        @Override
        public Condition apply(Context context) {
            return () -> context.blockY >= context.getMinSurfaceLevel();
        }
    }

    record NotConditionSource(ConditionSource target) implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            Condition condition = target.apply(context);
            return () -> !condition.test();
        }
    }

    record BiomeConditionSource(HolderSet<Biome> biomes) implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            return () -> biomes.contains(context.biome.get());
        }
    }

    /** True at and below the first anchor, false at and above the second, true in the lower half between. */
    record VerticalGradientConditionSource(VerticalAnchor trueAtAndBelow, VerticalAnchor falseAtAndAbove)
            implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            int low = trueAtAndBelow.resolveY(context.context), high = falseAtAndAbove.resolveY(context.context);
            // A fixed cut at the midpoint; Minecraft's gradient is random between the anchors,
            // with a chance falling linearly from one to zero.
            return () -> context.blockY <= low || context.blockY < high && context.blockY - low < high - context.blockY;
        }
    }

    record BlockRuleSource(BlockState resultState) implements RuleSource {
        @Override
        public SurfaceRule apply(Context context) {
            return (x, y, z) -> resultState;
        }
    }

    record SequenceRuleSource(List<RuleSource> sequence) implements RuleSource {
        @Override
        public SurfaceRule apply(Context context) {
            List<SurfaceRule> rules = sequence.stream().map(rule -> rule.apply(context)).toList();
            return (x, y, z) -> {
                for (SurfaceRule rule : rules) {
                    BlockState state = rule.tryApply(x, y, z);
                    if (state != null) return state;
                }
                return null;
            };
        }
    }

    record TestRuleSource(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
        @Override
        public SurfaceRule apply(Context context) {
            Condition condition = ifTrue.apply(context);
            SurfaceRule rule = thenRun.apply(context);
            return (x, y, z) -> condition.test() ? rule.tryApply(x, y, z) : null;
        }
    }
}
