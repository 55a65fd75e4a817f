package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.sytanor.ultrafastpregen.api.PregenListener;
import io.github.sytanor.ultrafastpregen.api.PregenRequest;
import io.github.sytanor.ultrafastpregen.api.PregenStatus;
import io.github.sytanor.ultrafastpregen.api.UltraFastPregenApi;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.dedicated.DedicatedServerExample;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A run a stop of the server cuts short goes on when the server starts again. */
class PregenRestartTest {
    @TempDir
    Path game;

    @Test
    void runCutShortByAServerStopGoesOnAtTheNextStart() throws Exception {
        PreGenConfig.set(game.resolve("config"), "skip_existing_chunks", "false");
        // The first server runs in a class loader of its own, as in a process of its own.
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) urls[i] = Path.of(path[i]).toUri().toURL();
        try (URLClassLoader process = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Object first = process.loadClass(DedicatedServerExample.class.getName())
                    .getMethod("start", Path.class).invoke(null, game);
            Class<?> request = process.loadClass(PregenRequest.class.getName());
            Object area = request.getMethod("withBatchSize", int.class).invoke(request.getMethod("square", String.class,
                    int.class, int.class, int.class).invoke(null, "minecraft:overworld", 0, 0, 40), 16);
            Object api = process.loadClass(UltraFastPregenApi.class.getName()).getMethod("get").invoke(null);
            api.getClass().getMethod("start", request).invoke(api, area);
            Method command = first.getClass().getMethod("command", String.class);
            while (String.valueOf(command.invoke(first, "pregen")).contains("(0 of")) Thread.sleep(100);
            first.getClass().getMethod("stop").invoke(first);
        }

        AtomicReference<PreGenSaveFile> atResume = new AtomicReference<>();
        AtomicLong saved = new AtomicLong();
        PregenApiImpl.INSTANCE.addListener(new PregenListener() {
            @Override
            public void onStart(PregenStatus status) {
                try {
                    atResume.set(PreGenSaveFile.load(PregenRuns.server.overworld()));
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
            }

            @Override
            public void onChunksSaved(String dimension, long[] chunks) {
                saved.addAndGet(chunks.length);
            }
        });
        DedicatedServerExample host = DedicatedServerExample.start(game);
        try {
            DynamicBatchPreGen task = PregenRuns.current();
            task.awaitEnd();
            assertTrue(task.isCompleted());
            assertEquals(1, atResume.get().autoResumes());
            long recorded = atResume.get().doneChunks();
            assertTrue(recorded > 0);
            // The chunks the record holds are not made again.
            assertEquals(task.getTotalWorldChunks() - recorded, saved.get());
        } finally {
            host.stop();
        }
    }
}
