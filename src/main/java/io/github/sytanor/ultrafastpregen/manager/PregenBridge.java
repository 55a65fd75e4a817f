package io.github.sytanor.ultrafastpregen.manager;

import io.github.sytanor.ultrafastpregen.api.PregenApi;
import io.github.sytanor.ultrafastpregen.api.PregenListener;
import io.github.sytanor.ultrafastpregen.api.PregenRequest;
import io.github.sytanor.ultrafastpregen.api.PregenStatus;
import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.api.StartResult;
import io.github.sytanor.ultrafastpregen.api.UltraFastPregenApi;
import io.github.sytanor.ultrafastpregen.link.tool.Json;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The page's window into the engine, all of it through the public api. */
final class PregenBridge implements PregenListener, RegionMap.LiveWorlds {
    /** The chunk batches held for the live map. */
    private static final int KEEP_BATCHES = 48;
    /** The chunks one poll is allowed to carry. */
    private static final int MAX_POLLED_CHUNKS = 40_000;
    /**
     * Finished runs kept for the page, newest first.
     */
    private static final int KEEP_FINISHED = 30;

    /** One flush's saved chunks, numbered so each page takes only the ones it has
     *  not seen. */
    private record Saved(long sequence, String dimension, long[] chunks) {}

    /**
     * saved, finished and sequence are guarded by this object's lock. The listener methods and
     * poll take it.
     */
    private final Deque<Saved> saved = new ArrayDeque<>();
    private final Deque<Map<String, Object>> finished = new ArrayDeque<>();
    /**
     * It starts at 0 and the first batch is 1, so a poll with since = 0 gets every batch still
     * held.
     */
    private long sequence;
    /** Mints a fresh login link for each {@code /ufpmanager} command. */
    private final Supplier<String> loginLink;
    /**
     * volatile so the attach thread sees close() and stops retrying.
     */
    private volatile boolean closed;

    PregenBridge(Consumer<String> log,
                 Supplier<String> loginLink) {
        this.loginLink = loginLink;
        // The engine may not have started yet, so attaching waits for it.
        Thread thread = new Thread(() -> attach(log), "UFP-Manager-Attach");
        thread.setDaemon(true);
        thread.start();
    }

    private void attach(Consumer<String> log) {
        int i = 0;
        // 6000 tries of 50 ms each is about five minutes of waiting for the engine.
        while (i < 6000 && !closed) {
            try {
                PregenApi api = UltraFastPregenApi.get();
                api.addListener(this);
                // A close() that came while adding finds no listener yet, so it is taken off here.
                if (closed) api.removeListener(this);
                return;
            } catch (IllegalStateException notYet) {
                sleep(50);
                i++;
            }
        }
        // Not fatal: everything but the live map works.
        log.accept("Ultra Fast Pregen did not initialize; the map shows no chunks of a run.");
    }

    /** Serves one {@code /ufpmanager} command: a fresh login link, for operators of
     *  level 4 only. */
    boolean command(String arguments, PregenWorlds.CommandReply source) {
        if (!source.hasPermission(4)) {
            source.fail("[UFP Manager] That needs operator level 4.");
            return false;
        }
        source.tell("[UFP Manager] " + loginLink.get(), false);
        return true;
    }

    void close() {
        // The flag is set first so a pending attach gives up.
        closed = true;
        try {
            UltraFastPregenApi.get().removeListener(this);
        } catch (IllegalStateException ignored) {
            // Not running, then nothing was registered.
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private static PregenWorlds worlds() {
        try {
            PregenApi api = UltraFastPregenApi.get();
            // worlds() is used only from api version 2 and only while the server runs. Otherwise
            // the map gets null.
            return api.apiVersion() >= 2 && api.worlds().serverRunning() ? api.worlds() : null;
        } catch (IllegalStateException notYet) {
            return null;
        }
    }

    /** Where the map reads the running world, answered through the engine while
     *  the server is running. */
    @Override
    public Path worldFolder() {
        PregenWorlds worlds = worlds();
        return worlds == null ? null : worlds.worldFolder();
    }

    @Override
    public Path dimensionFolder(String dimension) {
        PregenWorlds worlds = worlds();
        return worlds != null && worlds.dimensions().contains(dimension)
                ? worlds.dimensionFolder(dimension) : null;
    }

    /** The map's worlds: the live set, and only while the server is running. */
    @Override
    public List<String> dimensions() {
        PregenWorlds worlds = worlds();
        // This drops ids starting with "ufplink:" or containing ":ufplink_pregen_".
        return worlds == null ? List.of() : worlds.dimensions().stream()
                // No link machinery on a world the map should get to open.
                .filter(id -> !id.startsWith("ufplink:") && !id.contains(":ufplink_pregen_")).toList();
    }

    private static PregenApi api() {
        try {
            return UltraFastPregenApi.get();
        } catch (IllegalStateException notYet) {
            throw new WebServer.BadRequest("Ultra Fast Pregen has not started yet.");
        }
    }

    Map<String, Object> info() {
        try {
            PregenApi api = UltraFastPregenApi.get();
            return Json.object("version", api.modVersion(), "api", api.apiVersion());
        } catch (IllegalStateException notYet) {
            return Json.object("version", "starting", "api", 0);
        }
    }

    /**
     * One poll's worth of everything live: the run's status, the chunks it saved
     * since the page last asked, and the runs that have finished.
     */
    Map<String, Object> poll(long since) {
        Map<String, Object> answer = Json.object();
        try {
            answer.put("status", UltraFastPregenApi.get().status().map(PregenBridge::shown).orElse(null));
            answer.put("running", UltraFastPregenApi.get().isRunning());
        } catch (IllegalStateException notYet) {
            answer.put("status", null);
            answer.put("running", false);
        }
        List<Object> batches = new ArrayList<>();
        synchronized (this) {
            // Oldest first: a page that fell behind walks forward instead of jumping.
            int count = 0;
            // A cursor past the newest batch comes from an earlier bridge (the page was turned off
            // and on), so it starts over.
            if (since > sequence) since = 0;
            long last = since;
            for (Saved batch : saved) {
                if (batch.sequence() <= since) {
                    continue;
                }
                // The cap is checked only once something has been taken. A single batch larger
                // than the cap still goes out alone, so every poll makes progress. For batches of
                // 30,000 and 15,000, the first poll takes 30,000 and the next takes 15,000.
                if (count + batch.chunks().length > MAX_POLLED_CHUNKS && count > 0) {
                    break; // take the next batch on the next poll
                }
                count += batch.chunks().length;
                last = batch.sequence();
                int[] pairs = new int[batch.chunks().length * 2];
                for (int i = 0; i < batch.chunks().length; i++) {
                    long chunk = batch.chunks()[i];
                    // The low 32 bits go first, then the high 32. For example, 0x00000005FFFFFFFD
                    // becomes the pair [-3, 5].
                    pairs[2 * i] = (int) chunk;
                    pairs[2 * i + 1] = (int) (chunk >>> 32);
                }
                batches.add(Json.object("dimension", batch.dimension(), "chunks", pairs));
            }
            // When nothing is newer, last stays at since, and the page asks from the same point
            // again.
            answer.put("sequence", since < 0 ? sequence : last);
            // A page without a cursor only learns where the sequence stands.
            answer.put("batches", since < 0 ? List.of() : batches);
            // A copy, so the reply does not share the deque that onFinish changes under the lock.
            answer.put("finished", new ArrayList<>(finished));
            return answer;
        }
    }

    /** Starts a run of the given shape. */
    Map<String, Object> start(WebServer.Request request) {
        String dimension = request.field("dimension");
        if (dimension == null) {
            throw new WebServer.BadRequest("missing dimension");
        }
        int x = request.number("x");
        int z = request.number("z");
        int radius = request.number("radius");
        // Any shape other than "circle", including a missing one, gives a square.
        if (radius < 1 || radius > 50_000) {
            throw new WebServer.BadRequest("The radius is 1 to 50000 blocks.");
        }
        PregenRequest area = "circle".equals(request.field("shape"))
                ? PregenRequest.circle(dimension, x, z, radius)
                : PregenRequest.square(dimension, x, z, radius);
        return shown(api().start(area));
    }

    /** Resumes the last run in a dimension. */
    Map<String, Object> resume(WebServer.Request request) {
        String dimension = request.field("dimension");
        if (dimension == null) {
            throw new WebServer.BadRequest("missing dimension");
        }
        return shown(api().resume(dimension));
    }

    Map<String, Object> stop() {
        return Json.object("stopping", api().stop());
    }

    private static Map<String, Object> shown(StartResult result) {
        return Json.object("started", result.started(), "message", result.message());
    }

    private static Map<String, Object> shown(PregenStatus status) {
        PregenRequest area = status.request();
        return Json.object(
                "dimension", area.dimension(), "x", area.centerX(), "z", area.centerZ(),
                "radius", area.radius(), "shape", area.shape().name().toLowerCase(Locale.ROOT),
                "state", status.state().name(), "ended", status.state().ended(),
                "total", status.totalChunks(), "done", status.doneChunks(),
                "kept", status.keptChunks(), "progress", status.progress(),
                "chunksPerSecond", status.chunksPerSecond(),
                "elapsedMs", status.elapsedMillis(), "etaMs", status.etaMillis(),
                "stage", status.stage());
    }

    // ---- listener: the ring buffers the page polls for ----

    @Override
    public synchronized void onChunksSaved(String dimension, long[] chunks) {
        // Only the newest 48 batches are held. A page that is further behind never sees the
        // dropped ones.
        saved.addLast(new Saved(++sequence, dimension, chunks));
        while (saved.size() > KEEP_BATCHES) {
            saved.removeFirst();
        }
    }

    @Override
    public synchronized void onFinish(PregenStatus status) {
        Map<String, Object> entry = shown(status);
        entry.put("when", System.currentTimeMillis());
        // Newest first. Past 30 entries, the oldest is dropped.
        finished.addFirst(entry);
        while (finished.size() > KEEP_FINISHED) {
            finished.removeLast();
        }
    }
}
