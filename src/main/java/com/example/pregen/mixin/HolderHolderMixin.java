package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunctions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Answers {@code mapAll} from the memo kept by {@link com.example.pregen.terrain.NoiseChunkWrap} when it already
 * knows the result for this visitor and holder, and records every new result there.
 */
@Mixin(DensityFunctions.HolderHolder.class)
public abstract class HolderHolderMixin {

    /**
     * A known result cancels at HEAD, so vanilla mapAll is skipped. The RETURN injection below
     * then does not run for that call.
     */
    @org.spongepowered.asm.mixin.injection.Inject(method = "mapAll", at = @At("HEAD"), cancellable = true)
    private void pregen$known(net.minecraft.world.level.levelgen.DensityFunction.Visitor visitor,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.world.level.levelgen.DensityFunction> cir) {
        Object known = com.example.pregen.terrain.NoiseChunkWrap.known(visitor, this);
        // Null means nothing is known for this visitor and holder yet.
        if (known != null) {
            cir.setReturnValue((net.minecraft.world.level.levelgen.DensityFunction) known);
        }
    }

    @org.spongepowered.asm.mixin.injection.Inject(method = "mapAll", at = @At("RETURN"))
    private void pregen$remember(net.minecraft.world.level.levelgen.DensityFunction.Visitor visitor,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.world.level.levelgen.DensityFunction> cir) {
        // This runs only after vanilla mapAll returned, so only freshly computed results are
        // recorded.
        com.example.pregen.terrain.NoiseChunkWrap.remember(visitor, this, cir.getReturnValue());
    }
}
