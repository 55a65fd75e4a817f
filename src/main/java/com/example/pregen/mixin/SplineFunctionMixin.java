/*
 * Gives the spline density function's mapAll the same visitor-keyed reuse as the coordinate mixin,
 * through NoiseChunkWrap. A stored result returned at HEAD cancels the original body. A freshly
 * computed one is stored at RETURN.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.NoiseChunkWrap;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reuses the result of an earlier mapAll of this spline function with the same visitor.
 */
@Mixin(DensityFunctions.Spline.class)
public abstract class SplineFunctionMixin {

    @Inject(method = "mapAll", at = @At("HEAD"), cancellable = true)
    private void pregen$known(DensityFunction.Visitor visitor, CallbackInfoReturnable<DensityFunction> callbackInfo) {
        Object known = NoiseChunkWrap.known(visitor, this);
        // A non-null value is returned as the result and the original mapping is skipped. A null
        // lets the normal mapAll walk run.
        if (known != null) callbackInfo.setReturnValue((DensityFunction) known);
    }

    @Inject(method = "mapAll", at = @At("RETURN"))
    private void pregen$remember(DensityFunction.Visitor visitor, CallbackInfoReturnable<DensityFunction> callbackInfo) {
        // Stores the mapped function so a repeat mapAll with the same visitor on this spline is
        // answered at HEAD.
        NoiseChunkWrap.remember(visitor, this, callbackInfo.getReturnValue());
    }
}
