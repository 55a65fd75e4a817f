/*
 * Lets SurfaceRulePruning read the condition wrapped by a NOT condition source, through the
 * Negation interface. The wrapped target is returned exactly as stored.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.SurfaceRulePruning;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$NotConditionSource")
public abstract class NotConditionSourceMixin implements SurfaceRulePruning.Negation {
    @Shadow @Final private SurfaceRules.ConditionSource target;

    @Override
    public SurfaceRules.ConditionSource pregen$getNegated() {
        return target;
    }
}
