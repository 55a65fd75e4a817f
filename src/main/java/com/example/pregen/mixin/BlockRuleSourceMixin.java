/*
 * Lets DeepSurface read the block state a surface block rule places, through its BlockSource
 * interface, from the rule's shadowed resultState field.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes the block state a surface block rule places. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$BlockRuleSource")
public abstract class BlockRuleSourceMixin implements DeepSurface.BlockSource {

    @Shadow @Final private net.minecraft.world.level.block.state.BlockState resultState;

    @Override
    public net.minecraft.world.level.block.state.BlockState pregen$resultState() {
        return resultState;
    }
}
