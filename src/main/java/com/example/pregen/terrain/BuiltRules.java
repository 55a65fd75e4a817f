/*
 * Builds surface rules from rule sources for one SurfaceRules.Context, taking and returning Object
 * and casting inside to the SurfaceRules types. sequence resolves every source once up front and
 * returns a rule that tries them in order at each position. Built wraps a rule made this way as a
 * RuleSource that gives it back for any context.
 */
package com.example.pregen.terrain;

import java.util.List;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

final class BuiltRules extends SurfaceRules {
    private BuiltRules() { }

    /** The rule of source for the context (a SurfaceRules.Context). */
    static Object apply(SurfaceRules.RuleSource source, Object context) {
        return source.apply((SurfaceRules.Context) context);
    }

    /** Like a sequence rule: the first of the sources' rules that gives a state; an empty list never applies. */
    static Object sequence(List<SurfaceRules.RuleSource> sources, Object context) {
        // A single source needs no wrapper, so its own rule is returned; otherwise each source is
        // applied once here rather than once for each block.
        if (sources.size() == 1) return apply(sources.get(0), context);
        SurfaceRules.SurfaceRule[] rules = new SurfaceRules.SurfaceRule[sources.size()];
        for (int i = 0; i < rules.length; i++) rules[i] = (SurfaceRules.SurfaceRule) apply(sources.get(i), context);
        return (SurfaceRules.SurfaceRule) (x, y, z) -> {
            for (SurfaceRules.SurfaceRule rule : rules) {
                BlockState state = rule.tryApply(x, y, z);
                if (state != null) return state;
            }
            return null;
        };
    }

    /**
     * Returns the same rule whatever context it is given, so it belongs to the context it was
     * built for.
     */
    record Built(SurfaceRules.SurfaceRule rule) implements SurfaceRules.RuleSource {
        @Override
        public SurfaceRules.SurfaceRule apply(SurfaceRules.Context context) { return rule; }

        @Override
        public KeyDispatchDataCodec<? extends SurfaceRules.RuleSource> codec() {
            // Has no codec, so encoding a Built always throws.
            throw new UnsupportedOperationException("A rule built for one chunk is never saved");
        }
    }
}
