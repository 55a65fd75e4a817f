/*
 * Caches the result of mapAll on a spline coordinate through NoiseChunkWrap, keyed by the visitor
 * and this instance. The HEAD hook asks for a stored result and, if there is one, returns it, so
 * the original body is skipped. The RETURN hook stores whatever mapAll produced, so the next call
 * with the same visitor can reuse it.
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
 * Reuses the result of an earlier mapAll of this spline coordinate with the same visitor.
 */
@Mixin(DensityFunctions.Spline.Coordinate.class)
public abstract class SplineCoordinateMixin {

    @Inject(method = "mapAll", at = @At("HEAD"), cancellable = true)
    private void pregen$known(DensityFunction.Visitor visitor,
                              CallbackInfoReturnable<DensityFunctions.Spline.Coordinate> callbackInfo) {
        Object known = NoiseChunkWrap.known(visitor, this);
        // A null from known means nothing is stored yet, so mapAll runs normally. The cast relies
        // on the stored value having come from this same mapAll, which returns a Coordinate.
        if (known != null) callbackInfo.setReturnValue((DensityFunctions.Spline.Coordinate) known);
    }

    @Inject(method = "mapAll", at = @At("RETURN"))
    private void pregen$remember(DensityFunction.Visitor visitor,
                                 CallbackInfoReturnable<DensityFunctions.Spline.Coordinate> callbackInfo) {
        // Runs only when mapAll finishes normally. It stores the result under this visitor and
        // this instance for the HEAD hook to find later.
        NoiseChunkWrap.remember(visitor, this, callbackInfo.getReturnValue());
    }
}
