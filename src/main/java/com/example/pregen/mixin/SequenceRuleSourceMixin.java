/*
 * Lets DeepSurface read a sequence rule source's list of rules, and lets SurfaceRulePruning
 * replace the rule that apply builds. If pruneSequence returns a rule, the normal sequence
 * building is skipped; a null result lets apply run as usual.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceRulePruning;

import java.util.List;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$SequenceRuleSource", priority = 1500)
public abstract class SequenceRuleSourceMixin implements DeepSurface.SequenceSource {
    @Shadow @Final private List<SurfaceRules.RuleSource> sequence;

    @Override
    public List<SurfaceRules.RuleSource> pregen$sequence() {
        return this.sequence;
    }

    @Inject(method = "apply(Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;)Lnet/minecraft/world/level/levelgen/SurfaceRules$SurfaceRule;", at = @At("HEAD"), cancellable = true)
    private void pregen$prune(@Coerce Object context, CallbackInfoReturnable<Object> cir) {
        Object pruned = SurfaceRulePruning.pruneSequence(this.sequence, context);
        if (pruned != null) cir.setReturnValue(pruned);
    }
}
