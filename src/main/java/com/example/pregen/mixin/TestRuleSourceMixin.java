package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceRulePruning;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Exposes a test rule's condition and rule, and lets {@link SurfaceRulePruning} replace the applied
 * rule for the context being built.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$TestRuleSource", priority = 1500)
public abstract class TestRuleSourceMixin implements DeepSurface.TestSource {

    /**
     * ifTrue and thenRun are exposed read-only through DeepSurface.TestSource.
     */
    @Shadow
    @Final
    private SurfaceRules.ConditionSource ifTrue;

    @Shadow
    @Final
    private SurfaceRules.RuleSource thenRun;

    @Override
    public SurfaceRules.ConditionSource pregen$ifTrue() {
        return ifTrue;
    }

    @Override
    public SurfaceRules.RuleSource pregen$thenRun() {
        return thenRun;
    }

    /** The context and rule types are package-private, so they are taken as Object. */
    @Inject(method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$SurfaceRule;", at = @At("HEAD"), cancellable = true)
    private void pregen$prune(@Coerce Object context, CallbackInfoReturnable<Object> callbackInfo) {
        // A null result means no pruning, and apply builds the test rule as the game does. A
        // non-null result replaces the rule for this context, so it must be a
        // SurfaceRules$SurfaceRule.
        Object pruned = SurfaceRulePruning.pruneTest(ifTrue, thenRun, context);
        if (pruned != null) callbackInfo.setReturnValue(pruned);
    }
}
