/*
 * Caches the chunks that a WorldGenRegion hands out from its getChunk(x, z) overload and from
 * getBlockState, in a RegionChunkCache that maps chunk coordinates to slots. The cache is built on
 * first use and kept in a field of each region. A negative slot makes both redirects call the
 * region exactly as before. getChunk stores each chunk it fetches in its slot, while getBlockState
 * only reads a stored chunk and otherwise asks the region without storing anything.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;
import com.example.pregen.Mc;
import com.example.pregen.RegionChunkCache;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = WorldGenRegion.class, priority = 1100)
public abstract class WorldGenRegionChunkCacheMixin {
    @Shadow @Final private ServerLevel level;
    @Shadow @Final private StaticCache2D<GenerationChunkHolder> cache;
    @Shadow public abstract ChunkPos getCenter();

    @Unique private RegionChunkCache pregen$chunks;

    /**
     * Replaces the call to getChunk(x, z, status) inside getChunk(x, z); require = 0 lets the
     * mixin still apply when that call is not found.
     */
    @Redirect(
            method = "getChunk(II)Lnet/minecraft/world/level/chunk/ChunkAccess;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/WorldGenRegion;getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;)Lnet/minecraft/world/level/chunk/ChunkAccess;"
            ),
            require = 0)
    private ChunkAccess pregen$cachedChunk(WorldGenRegion region, int x, int z, ChunkStatus status) {
        RegionChunkCache chunks = pregen$chunkCache();
        int slot = chunks.slot(x, z);
        if (slot < 0) { return region.getChunk(x, z, status); }
        ChunkAccess chunk = chunks.get(slot);
        // A null slot has not been filled yet, so the region's chunk is fetched once and stored;
        // later calls for the same slot return the stored chunk without calling the region.
        if (chunk == null) {
            chunk = region.getChunk(x, z, status);
            chunks.put(slot, chunk);
        }
        return chunk;
    }

    @Redirect(
            method = "getBlockState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/WorldGenRegion;getChunk(II)Lnet/minecraft/world/level/chunk/ChunkAccess;"
            ),
            require = 0)
    private ChunkAccess pregen$cachedChunkForRead(WorldGenRegion region, int x, int z) {
        RegionChunkCache chunks = pregen$chunkCache();
        int slot = chunks.slot(x, z);
        if (slot < 0) { return region.getChunk(x, z); }
        ChunkAccess chunk = chunks.get(slot);
        // On a miss the chunk is read from the region but not stored, so only getChunk(x, z) fills
        // the cache.
        return chunk != null ? chunk : region.getChunk(x, z);
    }

    @Unique
    private RegionChunkCache pregen$chunkCache() {
        RegionChunkCache chunks = pregen$chunks;
        if (chunks == null) {
            ChunkPos center = getCenter();
            InMemoryChunkGrid grid = InMemoryChunkGrid.owning(level, cache, center);
            // A cache around the center is made only when an InMemoryChunkGrid owns this region
            // and the center lies inside it; otherwise RegionChunkCache.NONE is stored, so later
            // calls reuse the field instead of looking up the grid again.
            chunks = grid != null && grid.isInsideGrid(Mc.x(center), Mc.z(center))
                    ? RegionChunkCache.around(Mc.x(center), Mc.z(center))
                    : RegionChunkCache.NONE;
            pregen$chunks = chunks;
        }
        return chunks;
    }
}
