/*
 * Opens two non-public steps of NoiseBasedChunkGenerator as interface methods. Code that casts the
 * generator to this interface can then run biome creation and the noise fill for one chunk itself.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The generator's biome and noise steps, called directly by the fused terrain pipeline. */
@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseBasedChunkGeneratorInvoker {
    @Invoker("doCreateBiomes")
    void callDoCreateBiomes(Blender blender, RandomState random, StructureManager structures, ChunkAccess chunk);

    /**
     * minCellY and cellCountY choose the vertical span of cells to fill. The returned chunk is
     * whatever the generator's doFill returns.
     */
    @Invoker("doFill")
    ChunkAccess callDoFill(Blender blender, StructureManager structures, RandomState random, ChunkAccess chunk,
                           int minCellY, int cellCountY);
}
