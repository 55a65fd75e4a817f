package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Lights a grid of proto chunks in parallel: the grid is cut into square tiles, and each
 * tile is lit by its own {@link LevelLightEngine} that also sees a one-chunk border.
 */
final class GridLight {
    /** Whether grid lighting is used; from {@code fastpregen.parallelLight}, default on. */
    static volatile boolean enabled = Boolean.parseBoolean(
            System.getProperty("fastpregen.parallelLight", "true"));

    /** From {@code fastpregen.lightPerChunk}, default on. */
    static volatile boolean oneTaskPerChunk = Boolean.parseBoolean(
            System.getProperty("fastpregen.lightPerChunk", "true"));

    /** Block and sky layers captured for a chunk, one per light section. */
    record ChunkLight(ProtoChunk chunk, DataLayer[] block, DataLayer[] sky) {}

    /** Side of one light tile in chunks, from {@code fastpregen.lightTile}, at least 2. */
    private static final int TILE = Math.max(2, Integer.getInteger("fastpregen.lightTile", 8));

    private GridLight() {}

    static List<ChunkLight> compute(ServerLevel level, Long2ObjectMap<ProtoChunk> chunks,
                                      int minX, int minZ, int maxX, int maxZ, ExecutorService pool) {
        // No dark chunks and no reached chunks, so only the lit list matters.
        return compute(level, chunks, LongSets.EMPTY_SET, LongSets.EMPTY_SET,
                minX, minZ, maxX, maxZ, pool).lit();
    }

    /**
     * The light of every chunk not in {@code dark}, and, keyed by packed position, the light
     * of the {@code reached} chunks, merged from every tile that saw them by keeping the
     * brighter value.
     */
    record Result(List<ChunkLight> lit, Map<Long, ChunkLight> reached) {}

    static Result compute(ServerLevel level, Long2ObjectMap<ProtoChunk> chunks,
                          LongSet dark, LongSet reached,
                          int minX, int minZ, int maxX, int maxZ, ExecutorService pool) {
        List<int[]> tiles = new ArrayList<>();
        // Tile bounds are inclusive and the last tile is clipped: x from 0 to 20 with TILE 8 gives
        // 0..7, 8..15 and 16..20.
        for (int z = minZ; z <= maxZ; z += TILE) {
            for (int x = minX; x <= maxX; x += TILE) {
                tiles.add(new int[]{x, z, Math.min(x + TILE - 1, maxX), Math.min(z + TILE - 1, maxZ)});
            }
        }
        // Light sources of every chunk are set up before any tile is lit, since tiles
        // also read their neighbours' chunks.
        List<CompletableFuture<?>> sources = new ArrayList<>(tiles.size());
        for (int[] tile : tiles) {
            sources.add(CompletableFuture.runAsync(() ->
                forEach(chunks, tile, 0, ChunkAccess::initializeLightSources), pool));
        }
        // Must finish before any tile is lit, or a tile could read a neighbour whose sources
        // aren't set up yet.
        CompletableFuture.allOf(sources.toArray(new CompletableFuture[0])).join();

        List<CompletableFuture<TileLight>> lit = new ArrayList<>(tiles.size());
        for (int[] tile : tiles) {
            boolean[] any = new boolean[1];
            // A tile made only of dark chunks is not lit at all, though its chunks still serve as
            // borders for other tiles.
            forEach(chunks, tile, 0, chunk -> any[0] |= !dark.contains(Mc.pack(chunk.getPos())));
            if (any[0]) lit.add(CompletableFuture.supplyAsync(
                    () -> lightTile(level, chunks, tile, dark, reached), pool));
        }
        List<ChunkLight> result = new ArrayList<>(chunks.size());
        Map<Long, ChunkLight> into = new HashMap<>();
        // Joined in submission order; a failed tile rethrows here as a CompletionException.
        for (CompletableFuture<TileLight> tile : lit) {
            TileLight light = tile.join();
            result.addAll(light.lit());
            for (ChunkLight one : light.reached()) {
                // A border chunk can be seen by up to four tiles; their captures are merged rather
                // than one overwriting another.
                into.merge(Mc.pack(one.chunk().getPos()), one, GridLight::brighter);
            }
        }
        return new Result(result, into);
    }

    private record TileLight(List<ChunkLight> lit, List<ChunkLight> reached) {}

    private static void forEach(Long2ObjectMap<ProtoChunk> chunks, int[] tile, int ring,
                                Consumer<ProtoChunk> action) {
        for (int z = tile[1] - ring; z <= tile[3] + ring; z++) {
            for (int x = tile[0] - ring; x <= tile[2] + ring; x++) {
                ProtoChunk chunk = chunks.get(Mc.pack(x, z));
                if (chunk != null) action.accept(chunk);
            }
        }
    }

    private static TileLight lightTile(ServerLevel level, Long2ObjectMap<ProtoChunk> chunks,
                          int[] tile, LongSet dark, LongSet reached) {
        int minX = tile[0] - 1, minZ = tile[1] - 1, maxX = tile[2] + 1, maxZ = tile[3] + 1;
        // The engine sees only the tile and its one-chunk border.
        LevelLightEngine engine = new LevelLightEngine(new LightChunkGetter() {
            public LightChunk getChunkForLighting(int x, int z) {
                // Chunks outside the tile and its border read as null, so light never spreads past
                // the border.
                return x < minX || x > maxX || z < minZ || z > maxZ
                        ? null : chunks.get(Mc.pack(x, z));
            }
            public BlockGetter getLevel() {
                return level;
            }
        }, true, level.dimensionType().hasSkyLight());

        List<ProtoChunk> area = new ArrayList<>();
        forEach(chunks, tile, 1, area::add);
        for (ProtoChunk chunk : area) {
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < chunk.getSectionsCount(); i++) {
                // Only non-air sections are reported; all-air sections are left at the engine's
                // default.
                if (!sections[i].hasOnlyAir()) {
                    engine.updateSectionStatus(SectionPos.of(chunk.getPos(), level.getSectionYFromSectionIndex(i)), false);
                }
            }
        }
        // Section status changes are applied before any light source is propagated.
        runUpdates(engine);
        for (ProtoChunk chunk : area) {
            engine.setLightEnabled(chunk.getPos(), false);
            engine.retainData(chunk.getPos(), false);
        }
        for (ProtoChunk chunk : area) {
            // Dark chunks add no light sources of their own.
            if (!dark.contains(Mc.pack(chunk.getPos()))) engine.propagateLightSources(chunk.getPos());
        }
        // Propagates the sources queued above until no work remains.
        runUpdates(engine);
        List<ChunkLight> result = new ArrayList<>();
        forEach(chunks, tile, 0, chunk -> {
            if (!dark.contains(Mc.pack(chunk.getPos()))) result.add(lightOf(engine, chunk));
        });
        // Light the tile produced in the requested chunks of the tile and its border.
        List<ChunkLight> into = new ArrayList<>();
        // Taken from the tile and its border, so a reached chunk gets light from every tile that
        // saw it.
        if (!reached.isEmpty()) {
            for (ProtoChunk chunk : area) {
                if (reached.contains(Mc.pack(chunk.getPos()))) into.add(lightOf(engine, chunk));
            }
        }
        return new TileLight(result, into);
    }

    /** Captures the engine's block and sky layers for every light section of the chunk. */
    private static ChunkLight lightOf(LevelLightEngine engine, ProtoChunk chunk) {
        int bottom = engine.getMinLightSection();
        int count = engine.getLightSectionCount();
        DataLayer[] block = new DataLayer[count];
        DataLayer[] sky = new DataLayer[count];
        for (int i = 0; i < count; i++) {
            SectionPos section = SectionPos.of(chunk.getPos(), bottom + i);
            block[i] = engine.getLayerListener(LightLayer.BLOCK).getDataLayerData(section);
            sky[i] = engine.getLayerListener(LightLayer.SKY).getDataLayerData(section);
        }
        return new ChunkLight(chunk, block, sky);
    }

    /** Merges two captures of the same chunk, keeping the brighter value of each nibble. */
    static ChunkLight brighter(ChunkLight a, ChunkLight b) {
        // Both captures come from engines of the same level, so their layer arrays have the same
        // length; the result keeps a's chunk.
        DataLayer[] block = new DataLayer[a.block().length];
        DataLayer[] sky = new DataLayer[a.sky().length];
        for (int i = 0; i < block.length; i++) {
            block[i] = brighter(a.block()[i], b.block()[i]);
            sky[i] = brighter(a.sky()[i], b.sky()[i]);
        }
        return new ChunkLight(a.chunk(), block, sky);
    }

    static DataLayer brighter(DataLayer a, DataLayer b) {
        // A null or empty layer yields the other one; if both are null the result is null.
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;
        return new DataLayer(brighter(a.getData(), b.getData()));
    }

    static byte[] brighter(byte[] a, byte[] b) {
        // b must be at least as long as a, or indexing throws.
        byte[] out = new byte[a.length];
        for (int i = 0; i < out.length; i++) {
            // Each byte holds two 4-bit values, compared separately: 0x3A and 0x52 give 0x5A.
            int low = Math.max(a[i] & 0x0F, b[i] & 0x0F);
            int high = Math.max(a[i] & 0xF0, b[i] & 0xF0);
            out[i] = (byte) (high | low);
        }
        return out;
    }

    private static void runUpdates(LevelLightEngine engine) {
        // One run may leave work queued, so it repeats until the engine reports none.
        do {
            engine.runLightUpdates();
        } while (engine.hasLightWork());
    }

}
