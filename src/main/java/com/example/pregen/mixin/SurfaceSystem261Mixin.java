/*
 * Brackets the buildSurface overload that takes a biome registry. At HEAD it starts the
 * SurfaceBiomes shortcut for this biome manager and chunk, and the DeepSurface shortcut for this
 * rule source. At RETURN it ends both. Starting needs SurfaceBiomes.enabled, an active
 * TerrainGenerationContext and WorldgenCompat.surfaceShortcutsAllowed(). Ending needs only the
 * active context, so endSurface and end also run when nothing was started.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceBiomes;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.core.Registry;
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

/**
 * {@code buildSurface} with a biome registry parameter: arms the surface-biome and deep-surface
 * shortcuts at HEAD and clears them at RETURN.
 */
@Mixin(SurfaceSystem.class)
public abstract class SurfaceSystem261Mixin {

    @Inject(method = "buildSurface", at = @At("HEAD"))
    private void pregen$beginSurface(RandomState randomState, BiomeManager biomeManager, Registry<Biome> biomes,
                                     boolean useLegacyRandomSource, WorldGenerationContext generationContext,
                                     ChunkAccess chunk, NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource,
                                     CallbackInfo callbackInfo) {
        // If the flag is off or no generation context is active, nothing is started for this
        // chunk.
        if (!SurfaceBiomes.enabled || !TerrainGenerationContext.isActive()) return; // pregen-only: leave game chunks vanilla
        // This is a separate compatibility gate. When it refuses, buildSurface runs with neither
        // shortcut.
        if (WorldgenCompat.surfaceShortcutsAllowed()) {
            SurfaceBiomes.beginSurface(biomeManager, chunk);
            // The surface-biome shortcut is started before the deep-surface one. They are ended in
            // the same order.
            DeepSurface.begin(ruleSource);
        }
    }

    /**
     * A RETURN hook fires only at normal returns, so an exception thrown out of buildSurface skips
     * it.
     */
    @Inject(method = "buildSurface", at = @At("RETURN"))
    private void pregen$endSurface(RandomState randomState, BiomeManager biomeManager, Registry<Biome> biomes,
                                   boolean useLegacyRandomSource, WorldGenerationContext generationContext,
                                   ChunkAccess chunk, NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource,
                                   CallbackInfo callbackInfo) {
        if (!TerrainGenerationContext.isActive()) return;
        // Runs even when the HEAD hook started nothing, for example when SurfaceBiomes.enabled is
        // false.
        SurfaceBiomes.endSurface();
        DeepSurface.end();
    }
}
