/*
 * Takes over the start of the generator's doFill when three things hold: FastNoiseFill.enabled is
 * set, a TerrainGenerationContext is active, and WorldgenCompat allows the fast fill. In that case
 * it fetches or builds the chunk's noise chunk and passes it to FastNoiseFill, along with the
 * generator's default block and the requested cell range. A non-null result cancels doFill and
 * becomes its return value. A null result leaves the callback alone, so the game's own body runs
 * next.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.FastNoiseFill;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The pregen's noise step fills through FastNoiseFill; when it declines, Minecraft's loop runs. */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseBasedChunkGeneratorMixin {

    /**
     * Stands for the generator's private createNoiseChunk. Mixin routes calls to the real method,
     * so this body never runs.
     */
    @Shadow
    private NoiseChunk createNoiseChunk(ChunkAccess chunk, StructureManager structureManager, Blender blender,
                                        RandomState random) {
        throw new AssertionError();
    }

    @Inject(method = "doFill", at = @At("HEAD"), cancellable = true)
    private void pregen$fastFill(Blender blender, StructureManager structureManager, RandomState random,
                                 ChunkAccess chunk, int minCellY, int cellCountY,
                                 CallbackInfoReturnable<ChunkAccess> cir) {
        // If any of the three checks fails, the method returns before touching the chunk, and
        // doFill behaves exactly as it would without this mixin.
        if (!FastNoiseFill.enabled || !TerrainGenerationContext.isActive() || !WorldgenCompat.fastNoiseFillAllowed()) return;
        // The same noise chunk the vanilla body would take, so a declined fill continues with it.
        NoiseChunk noise = chunk.getOrCreateNoiseChunk(c -> createNoiseChunk(c, structureManager, blender, random));
        // FastNoiseFill receives the same minCellY and cellCountY that doFill was called with. The
        // default block comes from the generator's own settings.
        ChunkAccess filled = FastNoiseFill.fill(noise, random,
                ((NoiseBasedChunkGenerator) (Object) this).generatorSettings().value().defaultBlock(),
                chunk, minCellY, cellCountY);
        if (filled != null) cir.setReturnValue(filled);
    }
}
