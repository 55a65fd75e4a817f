/*
 * Chooses which mixins apply by probing the Minecraft classes once at load. onLoad asks the Mixin
 * bytecode provider for the local RecursiveVisitor class of DensityFunction; finding it selects
 * the newer hooks, and an absent class selects the older ones. shouldApplyMixin then checks each
 * mixin's simple name against two version sets, and a mixin in neither set always applies.
 */
package com.example.pregen.mixin;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class PregenMixinPlugin implements IMixinConfigPlugin {
    /**
     * Internal name of the class whose presence marks Minecraft 26.2; RecursiveVisitorMixin
     * targets this same class.
     */
    static final String RECURSIVE_VISITOR = "net/minecraft/world/level/levelgen/DensityFunction$1RecursiveVisitor";

    /** Mixins applied only before Minecraft 26.2. */
    private static final Set<String> BEFORE_26_2 = Set.of(
            "HolderHolderMixin", "SplineFunctionMixin", "SplineCoordinateMixin",
            "BiomeConditionSource261Mixin", "SurfaceRulesContext261Mixin", "SurfaceSystem261Mixin",
            "BlendDensityAccessor"
    );
    /**
     * Applied only on 26.2, where RecursiveVisitor exists; entries are simple class names without
     * a package.
     */
    private static final Set<String> FROM_26_2 = Set.of(
            "RecursiveVisitorMixin", "BiomeConditionSource262Mixin", "SurfaceRulesContext262Mixin",
            "SurfaceSystem262Mixin"
    );

    /**
     * Set in onLoad, which Mixin calls before it asks shouldApplyMixin.
     */
    private boolean minecraft262;
    /** Set once Mixin loaded this config, so Mixin can be asked about other mods' mixins (see WorldgenCompat). */
    public static volatile boolean loaded;

    @Override public void onLoad(final String mixinPackage) {
        loaded = true;
        try {
            MixinService.getService().getBytecodeProvider().getClassNode(RECURSIVE_VISITOR);
            this.minecraft262 = true;
        } catch (final ClassNotFoundException older) {
            this.minecraft262 = false;
        } catch (final IOException failure) {
            // A read failure other than an absent class stops loading rather than guessing the
            // version.
            throw new IllegalStateException("Could not read Minecraft's DensityFunction classes", failure);
        }
        LoggerFactory.getLogger("ultrafastpregen")
            .info("Ultra Fast Pregen: hooks for Minecraft {}", this.minecraft262 ? "26.2" : "26.1 to 26.1.2");
    }

    @Override public boolean shouldApplyMixin(final String targetClassName, final String mixinClassName) {
        // Takes the text after the last dot, so a mixin in any package is matched by its class
        // name alone.
        final String name = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        if (BEFORE_26_2.contains(name)) {
            return !this.minecraft262;
        }
        if (FROM_26_2.contains(name)) {
            return this.minecraft262;
        }
        return true;
    }

    @Override public String getRefMapperConfig() { return null; }

    @Override public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {}

    /**
     * Null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() { return null; }

    @Override public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {}

    @Override public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName, final IMixinInfo mixinInfo) {}
}
