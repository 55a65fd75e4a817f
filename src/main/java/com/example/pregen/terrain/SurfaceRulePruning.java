package com.example.pregen.terrain;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Builds a chunk's surface rule from only the branches whose biome conditions can hold for a biome
 * the chunk can see. The results are SurfaceRules$SurfaceRule objects, passed as Object because
 * that type and the Context are protected inside SurfaceRules.
 */
public final class SurfaceRulePruning {
    private SurfaceRulePruning() { }

    /** A NOT condition. */
    public interface Negation {
        SurfaceRules.ConditionSource pregen$getNegated();
    }

    /** A biome condition. */
    public interface BiomeTest {
        boolean pregen$matches(Holder<Biome> biome);
    }

    /** A surface rule context. */
    public interface ContextBiomes {
        /** Null unless the surface of this context's chunk is being built with SurfaceBiomes. */
        SurfaceBiomes pregen$getSurfaceBiomes();
    }

    /** The sequence without its dead branches, or null when none is dead (build it Minecraft's way). */
    public static Object pruneSequence(List<SurfaceRules.RuleSource> sequence, Object context) {
        DeepSurface.attach(sequence, context);
        Set<Holder<Biome>> biomes = biomes(context);
        if (biomes == null) return null;
        List<SurfaceRules.RuleSource> alive = new ArrayList<>(sequence.size());
        for (SurfaceRules.RuleSource source : sequence)
            if (!(source instanceof DeepSurface.TestSource test) || holds(test.pregen$ifTrue(), biomes) != Boolean.FALSE)
                alive.add(source);
        return alive.size() == sequence.size() ? null : BuiltRules.sequence(alive, context);
    }

    /**
     * A rule that never applies when the condition can hold for no biome, the rule alone when it
     * holds for every biome, else null (build it Minecraft's way).
     */
    public static Object pruneTest(SurfaceRules.ConditionSource ifTrue, SurfaceRules.RuleSource thenRun, Object context) {
        Set<Holder<Biome>> biomes = biomes(context);
        Boolean holds = biomes == null ? null : holds(ifTrue, biomes);
        if (holds == null) return null;
        return holds ? BuiltRules.apply(thenRun, context) : BuiltRules.sequence(List.of(), context);
    }

    private static Set<Holder<Biome>> biomes(Object context) {
        SurfaceBiomes surface = context instanceof ContextBiomes biomes ? biomes.pregen$getSurfaceBiomes() : null;
        return surface != null ? surface.possible() : null;
    }

    /** TRUE or FALSE when the condition holds for all or none of the biomes, null when it depends on more. */
    private static Boolean holds(SurfaceRules.ConditionSource condition, Set<Holder<Biome>> biomes) {
        if (condition instanceof Negation not) {
            Boolean negated = holds(not.pregen$getNegated(), biomes);
            return negated == null ? null : !negated;
        }
        if (!(condition instanceof BiomeTest test)) return null;
        int matching = 0;
        for (Holder<Biome> biome : biomes) if (test.pregen$matches(biome)) matching++;
        return matching == 0 ? Boolean.FALSE : matching == biomes.size() ? Boolean.TRUE : null;
    }
}
