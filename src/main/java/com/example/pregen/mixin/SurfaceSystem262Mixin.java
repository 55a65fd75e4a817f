/*
 * Does the same begin and end bracketing for the buildSurface signature without a registry
 * parameter, which takes a set of possible biomes after the rule source. Starting the
 * SurfaceBiomes and DeepSurface shortcuts needs the enabled flag, an active generation context and
 * the compatibility gate. The RETURN hook ends both whenever a generation context is active.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceBiomes;
import com.example.pregen.terrain.TerrainGenerationContext;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SurfaceSystem.class)
public abstract class SurfaceSystem262Mixin {

    /**
     * The parameter list must match this buildSurface signature exactly for the injection to bind.
     */
    @Inject(method = "buildSurface", at = @At("HEAD"))
    private void pregen$beginSurface(RandomState randomState, BiomeManager biomeManager,
                                     boolean useLegacyRandomSource, WorldGenerationContext generationContext,
                                     ChunkAccess chunk, NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource,
                                     Set<Holder<Biome>> possibleBiomes, CallbackInfo callbackInfo) {
        if (!SurfaceBiomes.enabled || !TerrainGenerationContext.isActive()) return; // pregen-only: leave game chunks vanilla
        // When the compatibility gate refuses, buildSurface runs unchanged even though the
        // shortcuts are enabled.
        if (WorldgenCompat.surfaceShortcutsAllowed()) {
            SurfaceBiomes.beginSurface(biomeManager, chunk);
            DeepSurface.begin(ruleSource);
        }
    }

    /**
     * Fires only when buildSurface returns normally.
     */
    @Inject(method = "buildSurface", at = @At("RETURN"))
    private void pregen$endSurface(RandomState randomState, BiomeManager biomeManager,
                                   boolean useLegacyRandomSource, WorldGenerationContext generationContext,
                                   ChunkAccess chunk, NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource,
                                   Set<Holder<Biome>> possibleBiomes, CallbackInfo callbackInfo) {
        if (!TerrainGenerationContext.isActive()) return;
        // Called even without a matching begin, because this hook checks only for an active
        // context.
        SurfaceBiomes.endSurface();
        DeepSurface.end();
    }
}
