/*
 * begin stores a root rule in a thread-local. attach then matches that root against the rule
 * sequence being applied; on a match it clears the root, so each begin yields at most one plan.
 * attach reads the leading tests of that sequence into a list of gradient entries and hands the
 * rules context a Columns built from them. Columns.column then overwrites, in one block column,
 * the default-block runs whose outcome the plan fixes. attach does nothing unless the objects it
 * is given implement the nested interfaces.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.SurfaceSystemAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/**
 * Deep below the surface the surface rules give a fixed block (deepslate under a vertical
 * gradient, say). After the context moves to a column, the runs whose outcome is known are written
 * at once, so the per-block rule no longer runs on them (it only runs on the default block).
 * Only rule trees made of sequences, gradient-block tests and above-preliminary-surface tests are
 * followed; the first other branch ends the known part.
 */
public final class DeepSurface {
    /**
     * Kept per thread, so surfaces built on several threads at once each see their own root. It is
     * cleared either by the first matching attach or by end.
     */
    private static final ThreadLocal<SurfaceRules.RuleSource> ROOT = new ThreadLocal<>();

    private DeepSurface() { }

    public interface BlockSource {
        BlockState pregen$resultState();
    }

    public interface GradientSource {
        VerticalAnchor pregen$trueAtAndBelow();
        VerticalAnchor pregen$falseAtAndAbove();
    }

    public interface SequenceSource {
        List<SurfaceRules.RuleSource> pregen$sequence();
    }

    public interface TestSource {
        SurfaceRules.ConditionSource pregen$ifTrue();
        SurfaceRules.RuleSource pregen$thenRun();
    }

    public interface RulesContext {
        int pregen$minSurfaceLevel();
        int pregen$blockY();
        void pregen$atHeight(int y);
        ChunkAccess pregen$chunk();
        WorldGenerationContext pregen$generationContext();
        SurfaceSystem pregen$system();
        void pregen$setDeepColumns(Columns columns);
    }

    /** Arms this thread for one buildSurface with its rule tree; replaces what an earlier surface left. */
    public static void begin(SurfaceRules.RuleSource root) {
        ROOT.set(root);
    }

    /** Safe without a begin. */
    public static void end() {
        ROOT.remove();
    }

    /** Hands the context its Columns when the sequence applied is the armed root's. */
    static void attach(List<SurfaceRules.RuleSource> sequence, Object context) {
        SurfaceRules.RuleSource root = ROOT.get();
        // The list is compared by identity, so only the root's own sequence list matches, never an
        // equal list from another tree.
        if (!(root instanceof SequenceSource rootSequence) || rootSequence.pregen$sequence() != sequence
                || !(context instanceof RulesContext rules)) return;
        // The root is cleared before the plan is built. A later attach on this thread, even with
        // the same list, then finds no root and gives no Columns.
        ROOT.remove();
        List<Gradient> plan = new ArrayList<>();
        WorldGenerationContext generation = rules.pregen$generationContext();
        for (SurfaceRules.RuleSource source : sequence) {
            // Entries are read in order, because a later gradient can only decide where every
            // earlier entry gave nothing.
            if (!(source instanceof TestSource test)) break;
            SurfaceRules.ConditionSource condition = test.pregen$ifTrue();
            // The test is compared by identity with the instance abovePreliminarySurface returns.
            // Skipping it is sound because column never writes at or above the minimum surface
            // level.
            if (condition == SurfaceRules.abovePreliminarySurface()) continue;
            // Only a gradient test whose result is a single fixed block extends the plan.
            if (!(condition instanceof GradientSource gradient) || !(test.pregen$thenRun() instanceof BlockSource block)) break;
            // Both anchors are resolved to block Y once, here, so known() compares plain ints.
            plan.add(new Gradient(gradient.pregen$trueAtAndBelow().resolveY(generation),
                    gradient.pregen$falseAtAndAbove().resolveY(generation), block.pregen$resultState()));
        }
        // An empty plan, for example when the first test is not a gradient, gives the context no
        // Columns. Every block then goes through the per-block rule.
        if (!plan.isEmpty())
            rules.pregen$setDeepColumns(new Columns(rules, plan,
                    ((SurfaceSystemAccessor) rules.pregen$system()).pregen$getDefaultBlock()));
    }

    /**
     * One plan entry. At or below trueAtAndBelow the block is state. At or above falseAtAndAbove
     * the test fails and later entries decide. Between the two the gradient is random.
     */
    private record Gradient(int trueAtAndBelow, int falseAtAndAbove, BlockState state) { }

    /** Writes the known runs of one column of the context's chunk. */
    public static final class Columns {
        private final RulesContext context;
        private final List<Gradient> plan;
        private final BlockState defaultBlock;

        Columns(RulesContext context, List<Gradient> plan, BlockState defaultBlock) {
            this.context = context;
            this.plan = plan;
            this.defaultBlock = defaultBlock;
        }

        /**
         * Walks Y upward from the chunk bottom and groups consecutive heights that share a known
         * block into one run for replace. Heights with no known block are skipped one at a time.
         */
        public void column(int blockX, int blockZ) {
            ChunkAccess chunk = context.pregen$chunk();
            // Above-preliminary-surface tests hold nowhere below this level.
            int top = Math.min(context.pregen$minSurfaceLevel(), chunk.getMinY() + chunk.getHeight()) - 1;
            for (int y = chunk.getMinY(); y <= top; y++) {
                BlockState known = known(y);
                if (known == null) continue;
                int end = y;
                while (end < top && known(end + 1) == known) end++;
                // Only the low four bits of the X and Z are kept, which gives the position inside
                // the 16×16 chunk. For example, X = -3 becomes 13.
                replace(chunk, blockX & 15, blockZ & 15, y, end, known);
                // The loop's y++ then resumes just above the run.
                y = end;
            }
        }

        /** The block the rules give at y, or null when a gradient is random there or no rule surely applies. */
        private BlockState known(int y) {
            // Entries are tried in sequence order, like the rules themselves. Example with a
            // single entry (0, 8, deepslate): y = -5 gives deepslate, y = 3 gives null because it
            // lies in the random band, and y = 10 also gives null because the loop runs out.
            for (Gradient gradient : plan) {
                if (y <= gradient.trueAtAndBelow) return gradient.state;
                if (y < gradient.falseAtAndAbove) return null;
            }
            return null;
        }

        private void replace(ChunkAccess chunk, int x, int z, int minY, int maxY, BlockState state) {
            // Splits the range at 16-block section borders. For example, 10..40 becomes 10..15,
            // 16..31 and 32..40.
            for (int y = minY; y <= maxY; ) {
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndex(y));
                int sectionTop = Math.min(maxY, (y & ~15) + 15);
                // When BlockBits.replaceColumn returns a negative value, this section is done
                // block by block instead. Only blocks that are exactly defaultBlock become state,
                // so blocks placed any other way are kept.
                if (BlockBits.replaceColumn(section, x, z, y & 15, sectionTop & 15, defaultBlock, state) < 0) {
                    for (int at = y; at <= sectionTop; at++)
                        if (section.getBlockState(x, at & 15, z) == defaultBlock)
                            section.setBlockState(x, at & 15, z, state, false);
                }
                y = sectionTop + 1;
            }
        }
    }
}
