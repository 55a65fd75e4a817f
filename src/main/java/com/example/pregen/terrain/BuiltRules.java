package com.example.pregen.terrain;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.SurfaceRules;

final class BuiltRules extends SurfaceRules {
    private BuiltRules() { }

    /**
     * Wraps an already built rule. apply ignores the context and always returns that same rule.
     */
    record Built(SurfaceRules.SurfaceRule rule) implements SurfaceRules.RuleSource {
        @Override
        public SurfaceRules.SurfaceRule apply(SurfaceRules.Context context) { return rule; }

        @Override
        public KeyDispatchDataCodec<? extends SurfaceRules.RuleSource> codec() {
            // Throws, so a Built source must never reach codec-based serialization.
            throw new UnsupportedOperationException("A rule built for one chunk is never saved");
        }
    }
}
