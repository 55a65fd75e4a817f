/*
 * Serves PNG previews of region files, drawing them on a small background pool and caching the
 * results within a byte budget. A request builds a stamp from the file's modification time and
 * length and checks the cache. If there is no matching picture, it joins or starts a drawing
 * recorded in pending, then waits a bounded time for it. A finished drawing stores itself in the
 * cache and removes its pending entry, so later requests for the same region find it cached.
 * Overloaded or slow drawings answer 202 instead of blocking, and the request can be repeated.
 */
package io.github.sytanor.ultrafastpregen.manager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class TerrainPreview {
    /**
     * 96 MiB budget (96 << 20 = 100,663,296 bytes), counted over both the full and the small PNG
     * bytes of each picture.
     */
    private static final long MAX_CACHE = 96L << 20;
    /**
     * Longest time a request thread waits for a drawing before answering 202; the drawing itself
     * keeps running.
     */
    private static final long WAIT_MILLIS = 12_000L;

    private record Key(String dimension, int x, int z) {}

    private record Picture(long stamp, RegionPainter.Pictures pictures) {
        long size() { return pictures.full().length + pictures.small().length; }
    }

    private final RegionMap map;
    // Access-ordered so iteration starts at the least recently used picture.
    private final Map<Key, Picture> cache = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * One future per region being drawn, so concurrent requests for the same region share one
     * drawing instead of painting it twice.
     */
    private final Map<Key, Future<Picture>> pending = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor painters;
    /**
     * Guarded by this object's lock, like cache, and changed only in keep().
     */
    private long cachedBytes;

    TerrainPreview(RegionMap map) {
        this.map = map;
        // At most two threads with a queue of 64: once both are busy and 64 drawings are waiting,
        // submit throws and the request gets 202 "busy".
        painters = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(64), task -> {
                Thread thread = new Thread(task, "UFP-Manager-Terrain");
                thread.setDaemon(true);
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            });
        // Lets both threads end after 30 idle seconds; they are daemon threads, so they never keep
        // the JVM alive.
        painters.allowCoreThreadTimeOut(true);
    }

    void close() {
        // Interrupts running drawings; queued ones never run, so requests waiting on them end by
        // timing out with 202.
        painters.shutdownNow();
    }

    WebServer.Response picture(String dimension, int x, int z, boolean small) throws IOException {
        Path file = map.regionFile(dimension, x, z);
        if (file == null || !Files.isRegularFile(file)) {
            return WebServer.Response.error(404, "no such region");
        }
        // Changes whenever the region file is rewritten, so stale pictures are redrawn.
        long stamp = Files.getLastModifiedTime(file).toMillis() * 31 + Files.size(file);
        Key key = new Key(dimension, x, z);
        Picture picture = cached(key, stamp);
        if (picture == null) {
            Future<Picture> drawing;
            try {
                // Submits only when no drawing for this key is pending; if the pool rejects the
                // task, the exception leaves no entry in pending.
                drawing = pending.computeIfAbsent(key,
                    unused -> painters.submit(() -> draw(key, file, stamp)));
            } catch (RejectedExecutionException busy) {
                return WebServer.Response.error(202, "busy");
            }
            try {
                // After a timeout the future stays in pending until the drawing ends, so a retry
                // waits on that same drawing.
                picture = drawing.get(WAIT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException slow) {
                return WebServer.Response.error(202, "drawing");
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return WebServer.Response.error(202, "drawing");
            } catch (ExecutionException failure) {
                // getCause is the painter's own exception, such as an IOException from reading the
                // file.
                return WebServer.Response.error(500,
                    "cannot draw this region: " + failure.getCause());
            }
        }
        return new WebServer.Response(200, "image/png",
            small ? picture.pictures().small() : picture.pictures().full());
    }

    /**
     * Synchronized even though it only reads, because get on an access-ordered LinkedHashMap moves
     * the entry to the end and so changes the map. A picture with a different stamp counts as
     * missing and is redrawn.
     */
    private synchronized Picture cached(Key key, long stamp) {
        Picture picture = cache.get(key);
        return picture == null || picture.stamp() != stamp ? null : picture;
    }

    private Picture draw(Key key, Path file, long stamp) throws IOException {
        try {
            Picture picture = new Picture(stamp,
                RegionPainter.paint(file, key.dimension()));
            keep(key, picture);
            return picture;
        } finally {
            // In finally so a failed drawing also clears its entry; otherwise every later request
            // would get the same failed future.
            pending.remove(key);
        }
    }

    /**
     * Keeps cachedBytes equal to the summed sizes in cache. Eviction starts at the least recently used
     * entry. The new picture is last, so it goes only when it alone exceeds the budget; the cache
     * then ends empty, but the picture is still returned to the waiting request.
     */
    private synchronized void keep(Key key, Picture picture) {
        Picture old = cache.put(key, picture);
        if (old != null) cachedBytes -= old.size();
        cachedBytes += picture.size();
        Iterator<Picture> oldest = cache.values().iterator();
        while (cachedBytes > MAX_CACHE && oldest.hasNext()) {
            cachedBytes -= oldest.next().size();
            oldest.remove();
        }
    }
}
