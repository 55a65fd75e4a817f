package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sytanor.ultrafastpregen.api.PregenApi;
import io.github.sytanor.ultrafastpregen.api.PregenListener;
import io.github.sytanor.ultrafastpregen.api.PregenRequest;
import io.github.sytanor.ultrafastpregen.api.PregenStatus;
import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.api.UltraFastPregenApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.dedicated.DedicatedServerExample;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pregens through /pregen and the API on a server the host example starts. */
class PregenRunTest {
    @TempDir
    static Path game;
    static DedicatedServerExample host;
    static PregenApi api;
    static final Set<String> heard = ConcurrentHashMap.newKeySet();
    static final AtomicLong saved = new AtomicLong();

    @BeforeAll
    static void startServer() throws Exception {
        host = DedicatedServerExample.start(game);
        api = UltraFastPregenApi.get();
        api.addListener(new PregenListener() {
            @Override
            public void onStart(PregenStatus status) {
                heard.add("start");
            }

            @Override
            public void onProgress(PregenStatus status) {
                heard.add("progress");
            }

            @Override
            public void onChunksSaved(String dimension, long[] chunks) {
                heard.add("saved " + dimension);
                saved.addAndGet(chunks.length);
            }

            @Override
            public void onFinish(PregenStatus status) {
                heard.add("finish " + status.state());
            }
        });
    }

    @AfterAll
    static void stopServer() throws IOException {
        host.stop();
    }

    @Test
    void squareByCommandIsSavedAndHeard() throws Exception {
        heard.clear();
        assertTrue(host.command("pregen start 40 square 8 8").get(0).startsWith("Pregenerating"));
        assertEquals(PregenStatus.State.COMPLETED, awaitEnd().state());
        assertGenerated(new ChunkBatchPlan(40, 1000, 8, 8), "minecraft:overworld");
        assertEquals(Set.of("start", "progress", "saved minecraft:overworld", "finish COMPLETED"), heard);
    }

    @Test
    void circleByApiInSmallBatches() throws Exception {
        assertTrue(api.start(PregenRequest.circle("minecraft:the_nether", 300, 300, 24).withBatchSize(16)).started());
        assertEquals(PregenStatus.State.COMPLETED, awaitEnd().state());
        assertGenerated(new ChunkBatchPlan(48, 16, 300, 300, ChunkBatchPlan.Shape.CIRCLE), "minecraft:the_nether");
    }

    @Test
    void stoppedRunResumesToTheEnd() throws Exception {
        PreGenConfig.set(game.resolve("config"), "skip_existing_chunks", "false");
        try {
            assertTrue(api.start(PregenRequest.square("minecraft:the_end", 0, 0, 24).withBatchSize(16)).started());
            assertTrue(host.command("pregen stop").get(0).startsWith("The pregen stops"));
            PregenStatus stopped = awaitEnd();
            assertEquals(PregenStatus.State.STOPPED, stopped.state());
            assertTrue(stopped.doneChunks() < stopped.totalChunks());
            saved.set(0);
            assertTrue(host.command("pregen resume minecraft:the_end").get(0).startsWith("Pregenerating"));
            assertEquals(PregenStatus.State.COMPLETED, awaitEnd().state());
            // The chunks the record holds are not made again.
            assertEquals(stopped.totalChunks() - stopped.doneChunks(), saved.get());
        } finally {
            PreGenConfig.set(game.resolve("config"), "skip_existing_chunks", "true");
        }
        assertGenerated(new ChunkBatchPlan(48, 16, 0, 0), "minecraft:the_end");
    }

    @Test
    void terrainRunThenFullRunLeavesEveryChunkFull() throws Exception {
        PreGenConfig.set(game.resolve("config"), "depth", "terrain");
        try {
            assertTrue(host.command("pregen start 40 square 200 200").get(0).startsWith("Pregenerating"));
            assertEquals(PregenStatus.State.COMPLETED, awaitEnd().state());
        } finally {
            PreGenConfig.set(game.resolve("config"), "depth", "full");
        }
        assertTrue(api.start(PregenRequest.square("minecraft:overworld", 200, 200, 20).withBatchSize(16)).started());
        assertEquals(PregenStatus.State.COMPLETED, awaitEnd().state());
        assertGenerated(new ChunkBatchPlan(40, 16, 200, 200), "minecraft:overworld");
    }

    @Test
    void overlappingRunMergesSkyLightIntoAKeptChunk() throws Exception {
        // Chunks 50..51, then 51..52: the second run keeps stored chunk [51, 0] and merges the light it computes.
        assertTrue(host.command("pregen start 32 square 816 16").get(0).startsWith("Pregenerating"));
        assertEquals(PregenStatus.State.COMPLETED, awaitEnd().state());
        assertTrue(host.command("pregen start 32 square 832 16").get(0).startsWith("Pregenerating"));
        assertEquals(PregenStatus.State.COMPLETED, awaitEnd().state());
        CompoundTag stored = WorldChunkIO.forLevel(PregenRuns.level(host.server(), "minecraft:overworld"))
                .load(Mc.pack(51, 0)).get().orElseThrow();
        ListTag sections = McNbt.compounds(stored, "sections");
        // The stand-in stores no light, so the sky light above the ground comes from the merge alone.
        assertTrue(java.util.stream.IntStream.range(0, sections.size())
                .anyMatch(i -> McNbt.compound(sections, i).contains("SkyLight")), "sky light merged");
    }

    @Test
    void worldBorderArea() throws Exception {
        host.command("worldborder center -400 100");
        host.command("worldborder set 40");
        assertTrue(host.command("pregen worldborder").get(0).startsWith("Pregenerating"));
        assertEquals(PregenStatus.State.COMPLETED, awaitEnd().state());
        assertGenerated(new ChunkBatchPlan(40, 1000, -400, 100), "minecraft:overworld");
    }

    @Test
    void switchIsWrittenToTheConfig() throws Exception {
        Path config = game.resolve("config").resolve("ultrafastpregen.conf");
        assertTrue(host.command("pregen ufp off").get(0).contains("is now off"));
        assertTrue(Files.readAllLines(config).contains("ufp=off"));
        assertTrue(host.command("pregen ufp on").get(0).contains("is now on"));
        assertTrue(Files.readAllLines(config).contains("ufp=on"));
    }

    @Test
    void badStartsAreRefused() {
        assertTrue(host.command("pregen start 48 square 0 0 minecraft:nowhere").get(0).contains("not loaded"));
        assertTrue(host.command("pregen start 0").get(0).contains("at least 1 block"));
        assertEquals(List.of("The area is too large."), host.command("pregen start 20000000 circle"));
        assertEquals(List.of("The area is too large."), host.command("pregen start 100 square 2147483600 0"));
        assertFalse(api.start(PregenRequest.square("minecraft:nowhere", 0, 0, 8)).started());
        assertFalse(api.isRunning());
    }

    private static PregenStatus awaitEnd() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (api.isRunning() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        assertFalse(api.isRunning(), "the run ends");
        PregenRuns.current().awaitEnd();
        return api.status().orElseThrow();
    }

    /** Every chunk of the area is stored with full status, and ultrafastpregen.dat marks it done. */
    private static void assertGenerated(ChunkBatchPlan plan, String dimension) throws IOException {
        PreGenSaveFile record = PreGenSaveFile.load(PregenRuns.level(host.server(), dimension));
        int minX = Math.floorDiv(plan.minBlockX(), 16);
        int minZ = Math.floorDiv(plan.minBlockZ(), 16);
        long[] area = java.util.stream.IntStream.range(0, plan.chunksX() * plan.chunksZ())
                .filter(i -> plan.containsChunk(minX + i % plan.chunksX(), minZ + i / plan.chunksX()))
                .mapToLong(i -> Mc.pack(minX + i % plan.chunksX(), minZ + i / plan.chunksX())).toArray();
        assertEquals(plan.totalChunks(), area.length);
        List<PregenWorlds.StoredChunk> stored = api.worlds().readChunks(dimension, area);
        assertEquals(area.length, stored.size());
        for (PregenWorlds.StoredChunk chunk : stored) {
            assertTrue(chunk.fullyGenerated(), "full at " + Mc.unpack(chunk.chunk()));
            assertTrue(record.isDone(Mc.x(Mc.unpack(chunk.chunk())), Mc.z(Mc.unpack(chunk.chunk()))));
        }
    }
}
