/*
 * Changes how a WorldGenRegion behaves when an InMemoryChunkGrid owns its level, holder cache and
 * center and that center lies inside the grid, the test pregen$grid makes. For chunks outside the
 * region's own StaticCache2D, holders and chunks come from the grid instead of the cache or an
 * exception, and difficulty comes from Mc.regionDifficulty. The blending scan for old chunks can
 * be skipped when asked about the center. At construction, regions whose step targets FEATURES may
 * get a FeatureBiomes biome manager and an OreHeights, each behind its own flag and WorldgenCompat
 * check. The region also serves as a BiomeChunkSource and an OreHeights.Region.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;
import com.example.pregen.Mc;
import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.BiomeChunkSource;
import com.example.pregen.terrain.FeatureBiomes;
import com.example.pregen.terrain.OreHeights;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class WorldGenRegionMixin implements BiomeChunkSource, OreHeights.Region {
    @Shadow @Final private ServerLevel level;
    @Shadow @Final private StaticCache2D<GenerationChunkHolder> cache;
    @Shadow @Final @Mutable private BiomeManager biomeManager;
    @Shadow @Final private ChunkStep generatingStep;
    @Shadow public abstract boolean hasChunk(int x, int z);
    @Shadow public abstract ChunkPos getCenter();

    @Unique private OreHeights pregen$oreHeights;

    /**
     * Only a query about the center itself looks up a grid; if that grid allows the skip the
     * method is cancelled and reports no old chunk around, and every other case runs the original
     * scan.
     */
    @Inject(method = "isOldChunkAround", at = @At("HEAD"), cancellable = true)
    private void pregen$skipDiskScanForFreshGrid(ChunkPos pos, int radius, CallbackInfoReturnable<Boolean> cir) {
        InMemoryChunkGrid grid = pos.equals(getCenter()) ? InMemoryChunkGrid.owning(level, cache, pos) : null;
        if (grid != null && grid.canSkipBlendingScan(cache, pos, radius)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Inside getChunk(x, z, status, required), positions the holder cache contains are read from
     * it as before; others come from the grid's holderOrFallback, and with no grid the cache's own
     * get runs unchanged.
     */
    @Redirect(
            method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/util/StaticCache2D;get(II)Ljava/lang/Object;"
            )
    )
    private Object pregen$holderOrGrid(StaticCache2D<GenerationChunkHolder> cache, int x, int z) {
        if (cache.contains(x, z)) { return cache.get(x, z); }

        InMemoryChunkGrid grid = pregen$grid();
        return grid != null ? grid.holderOrFallback(x, z) : cache.get(x, z);
    }

    /**
     * Runs where the IllegalStateException is created, before it is thrown: for a position outside
     * the holder cache, a chunk from the grid is returned instead, while a position inside the
     * cache or a missing grid lets the exception go ahead.
     */
    @Inject(
            method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            at = @At(value = "NEW", target = "java/lang/IllegalStateException"),
            cancellable = true
    )
    private void onUnavailableChunk(int x, int z, ChunkStatus status, boolean required,
                                    CallbackInfoReturnable<ChunkAccess> cir) {
        if (cache.contains(x, z)) { return; }
        InMemoryChunkGrid grid = pregen$grid();
        if (grid != null) { cir.setReturnValue(grid.getChunkOrFallback(x, z)); }
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$featureBiomes(CallbackInfo ci) {
        // The exact-class test leaves alone a biome manager that is already a subclass; the field
        // is @Mutable so it can be reassigned here after the constructor, and the new
        // FeatureBiomes reuses the old manager's noise biome source and zoom seed read through
        // BiomeManagerAccessor.
        if (FeatureBiomes.enabled
                && generatingStep.targetStatus() == ChunkStatus.FEATURES
                && biomeManager.getClass() == BiomeManager.class
                && pregen$grid() != null
                && WorldgenCompat.surfaceShortcutsAllowed()) {
            BiomeManagerAccessor access = (BiomeManagerAccessor) (Object) biomeManager;
            biomeManager = new FeatureBiomes(access.pregen$getNoiseBiomeSource(), access.pregen$getBiomeZoomSeed());
        }
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$oreHeights(CallbackInfo ci) {
        // pregen$oreHeights stays null unless all four checks pass, so pregen$oreHeights() can
        // return null.
        if (OreHeights.enabled
                && generatingStep.targetStatus() == ChunkStatus.FEATURES
                && pregen$grid() != null
                && WorldgenCompat.oreHeightsAllowed()) {
            pregen$oreHeights = new OreHeights((WorldGenRegion) (Object) this);
        }
    }

    @Override
    public OreHeights pregen$oreHeights() {
        return pregen$oreHeights;
    }

    @Override
    public ChunkAccess pregen$getBiomeChunk(int chunkX, int chunkZ) {
        // Asks for at least BIOMES with required set to false, and the LevelReader contract allows
        // a null result in that mode.
        return ((LevelReader) this).getChunk(chunkX, chunkZ, ChunkStatus.BIOMES, false);
    }

    @Unique
    private InMemoryChunkGrid pregen$grid() {
        ChunkPos center = getCenter();
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(level, cache, center);

        return grid != null && grid.isInsideGrid(Mc.x(center), Mc.z(center)) ? grid : null;
    }

    @Inject(method = "getCurrentDifficultyAt(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/DifficultyInstance;",
            at = @At("HEAD"),
            cancellable = true)
    private void onGetCurrentDifficultyAt(BlockPos pos, CallbackInfoReturnable<DifficultyInstance> cir) {
        // Block to chunk coordinates by an arithmetic shift of 4: block x = 35 gives chunk 2, and
        // block x = -1 gives chunk -1.
        int chunkX = SectionPos.blockToSectionCoord(pos.getX());
        int chunkZ = SectionPos.blockToSectionCoord(pos.getZ());

        // Chunks the region holds keep the original lookup; only a missing chunk in a region whose
        // center is inside an owning grid gets Mc.regionDifficulty, and any other case also falls
        // through to the original method.
        if (hasChunk(chunkX, chunkZ)) { return; }

        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(level, cache, getCenter());
        if (grid != null) {
            ChunkPos center = getCenter();
            if (grid.isInsideGrid(Mc.x(center), Mc.z(center))) {
                cir.setReturnValue(Mc.regionDifficulty(level, pos));
            }
        }
    }
}
