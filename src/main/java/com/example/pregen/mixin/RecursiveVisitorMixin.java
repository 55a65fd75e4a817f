/*
 * Puts a memo check around RecursiveVisitor.apply. At HEAD, a memoized input whose result
 * NoiseChunkWrap already holds for the captured visitor is answered directly. At RETURN, the
 * result of a fresh visit is stored under that visitor and input.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.NoiseChunkWrap;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reuses results the memo already knows for the captured visitor, and
 * records new results for memoized inputs.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunction$1RecursiveVisitor")
public abstract class RecursiveVisitorMixin {
    /**
     * Synthetic field holding the visitor captured by the local class; it is the memo key
     * alongside the input.
     */
    @Shadow @Final private DensityFunction.Visitor val$visitor;

    @Inject(method = "apply", at = @At("HEAD"), cancellable = true)
    private void pregen$known(DensityFunction input, CallbackInfoReturnable<DensityFunction> cir) {
        if (!NoiseChunkWrap.memoized(input)) return;
        Object known = NoiseChunkWrap.known(this.val$visitor, input);
        if (known != null) cir.setReturnValue((DensityFunction) known);
    }

    @Inject(method = "apply", at = @At("RETURN"))
    private void pregen$remember(DensityFunction input, CallbackInfoReturnable<DensityFunction> cir) {
        // A HEAD hit cancels before any return, so only newly computed results are stored.
        if (NoiseChunkWrap.memoized(input)) {
            NoiseChunkWrap.remember(this.val$visitor, input, cir.getReturnValue());
        }
    }
}
