package com.example.pregen.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While features are placed, a raw brightness read answers with the position's block light only, leaving sky light out. */
@Mixin(LevelLightEngine.class)
public abstract class LevelLightEngineMixin {

    /**
     * With require = 0, a missing getRawBrightness leaves vanilla behaviour in place.
     */
    @Inject(method = "getRawBrightness", at = @At("HEAD"), cancellable = true, require = 0)
    private void pregen_noSkyLightWhileFeatures(BlockPos pos, int sky, CallbackInfoReturnable<Integer> cir) {
        // Outside feature placement, vanilla answers with the usual mix of block and sky light.
        if (com.example.pregen.InMemoryChunkGrid.placingFeatures()) {
            // The sky argument is ignored, so the answer is block light alone.
            cir.setReturnValue(((LevelLightEngine) (Object) this)
                    .getLayerListener(net.minecraft.world.level.LightLayer.BLOCK).getLightValue(pos));
        }
    }
}
