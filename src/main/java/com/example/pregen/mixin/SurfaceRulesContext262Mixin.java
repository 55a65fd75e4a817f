/*
 * Swaps the surface rule context's biome lookup for a SurfaceBiomes instance, but only when a
 * TerrainGenerationContext is active and SurfaceBiomes.forContext returns one for the chunk. The
 * same instance is kept and handed out through the ContextBiomes interface for SurfaceRulePruning
 * to read. It stays null whenever either condition fails.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.SurfaceBiomes;
import com.example.pregen.terrain.SurfaceRulePruning;
import com.example.pregen.terrain.TerrainGenerationContext;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context")
public abstract class SurfaceRulesContext262Mixin implements SurfaceRulePruning.ContextBiomes {

    @Shadow
    @Final
    @Mutable
    private Function<BlockPos, Holder<Biome>> biomeGetter;
    @Shadow
    @Final
    private ChunkAccess chunk;

    @Unique
    private SurfaceBiomes pregen$surfaceBiomes;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$readBiomes(CallbackInfo callbackInfo) {
        // Outside an active generation context the constructor's own biome getter is left as it
        // is.
        if (!TerrainGenerationContext.isActive()) return;
        SurfaceBiomes surfaceBiomes = SurfaceBiomes.forContext(chunk);
        if (surfaceBiomes != null) {
            pregen$surfaceBiomes = surfaceBiomes;
            // @Mutable allows the final field to be reassigned after the constructor. From here
            // on, every biome read through biomeGetter goes to the SurfaceBiomes instance.
            biomeGetter = surfaceBiomes;
        }
    }

    /**
     * Returns null unless the constructor hook swapped in surface biomes.
     */
    @Override
    public SurfaceBiomes pregen$getSurfaceBiomes() {
        return pregen$surfaceBiomes;
    }
}
