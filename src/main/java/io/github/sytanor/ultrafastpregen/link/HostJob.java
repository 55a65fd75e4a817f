package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.api.PregenWorlds;
import io.github.sytanor.ultrafastpregen.link.api.LinkMachine;
import io.github.sytanor.ultrafastpregen.link.api.LinkPlan;
import io.github.sytanor.ultrafastpregen.link.api.LinkRun;
import io.github.sytanor.ultrafastpregen.link.api.LinkTile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One distributed pregen on the host.
 * <p>
 * The area is cut into square tiles that connected machines generate one tile at a time.
 */

final class HostJob {

    enum TileState {PENDING, ASSIGNED, DONE}

    /** One {@link #tileChunks}^2-chunk tile. */
    static final class Tile {
        final int tileX;
        final int tileZ;
        final int minChunkX;
        final int minChunkZ;
        volatile TileState state = TileState.PENDING;
        volatile HostSession owner;
        /**
         * Unique number given each time the tile is handed out
         */
        volatile long unit;
        /**
         * Machine the plan gives this tile to, or null for any machine
         */
        final String planned;
        /**
         * Machine the tile is handed to
         */
        volatile String worker;

        Tile(int tileX, int tileZ, int minChunkX, int minChunkZ, String planned) {
            this.tileX = tileX;
            this.tileZ = tileZ;
            this.minChunkX = minChunkX;
            this.minChunkZ = minChunkZ;
            this.planned = planned;
        }
    }

    /**
     * Stored chunk from the world around a tile.
     */
    record Context(ChunkPos pos, ByteBuffer frame, byte[] hash, boolean full) {
    }

    /**
     * Chunk sent back by a client, to be merged into the world.
     */
    record Replacement(ChunkPos pos, ByteBuffer data, byte[] baseHash) {
    }

    /**
     * The running job, if any.
     */
    private static final AtomicReference<HostJob> CURRENT = new AtomicReference<>();
    /** The last job started, kept after it ends. */
    private static volatile HostJob latest;
    private static final AtomicLong UNITS = new AtomicLong();

    final String dimension;
    private final int worldK;
    private final int centerX;
    private final int centerZ;
    final int tileChunks;
    private final List<Tile> tiles = new ArrayList<>();
    private final long startedAt = System.nanoTime();
    private final boolean helpOthers;
    private volatile long endedAt;
    private volatile String stopReason;
    private volatile long written;
    private volatile long replaced;
    private volatile long kept;
    private volatile long held;
    private volatile long rejected;
    private volatile long skipped;

    private HostJob(String dimension, int worldK, int centerX, int centerZ, int tileChunks, Map<Long, String> plan, boolean helpOthers) {
        this.dimension = dimension;
        this.worldK = worldK;
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.tileChunks = tileChunks;
        this.helpOthers = helpOthers;
        for (int[] tile : cut(worldK, centerX, centerZ, tileChunks))
            tiles.add(new Tile(tile[0], tile[1], tile[0] * tileChunks, tile[1] * tileChunks,
                    plan.get(key(tile[0], tile[1]))));
    }

    /**
     * The square area cut into tiles, nearest the center first.
     */
    private static List<int[]> cut(int worldK, int centerX, int centerZ, int tileChunks) {
        // The area is worldK * 1000 blocks wide, centered on x, z. For worldK 1 at [0, 0], blocks
        // -500..499 become chunks -32..31, and with 16-chunk tiles that is tiles -2..1, so 4 x 4
        // tiles.
        int half = worldK * 500;
        int minChunkX = Math.floorDiv(centerX - half, 16);
        int minChunkZ = Math.floorDiv(centerZ - half, 16);
        int maxChunkX = Math.floorDiv(centerX - half + worldK * 1000 - 1, 16);
        int maxChunkZ = Math.floorDiv(centerZ - half + worldK * 1000 - 1, 16);
        List<int[]> tiles = new ArrayList<>();
        // Tiles are aligned to multiples of tileChunks, so edge tiles can reach past the area.
        for (int tz = Math.floorDiv(minChunkZ, tileChunks); tz <= Math.floorDiv(maxChunkZ, tileChunks); tz++)
            for (int tx = Math.floorDiv(minChunkX, tileChunks); tx <= Math.floorDiv(maxChunkX, tileChunks); tx++)
                tiles.add(new int[]{tx, tz});
        int centerChunkX = Math.floorDiv(centerX, 16);
        int centerChunkZ = Math.floorDiv(centerZ, 16);
        // This sorts by the squared distance from the tile's middle chunk to the center chunk.
        // List.sort is stable, so tiles at equal distance keep their row order.
        tiles.sort(Comparator.comparingLong(tile -> {
            long dx = tile[0] * tileChunks + tileChunks / 2 - centerChunkX;
            long dz = tile[1] * tileChunks + tileChunks / 2 - centerChunkZ;
            return dx * dx + dz * dz;
        }));
        return tiles;
    }

    static long key(int tileX, int tileZ) {
        // tileX fills the high 32 bits and tileZ the low 32; the mask stops a negative tileZ from
        // sign-extending over tileX, so key(1, -1) is 0x00000001FFFFFFFF.
        return (long) tileX << 32 | tileZ & 0xFFFFFFFFL;
    }

    /**
     * Split an area among machines and build the shared {@link LinkPlan}
     */
    static LinkPlan plan(String dimension, int centerX, int centerZ, int worldK, int tileChunks, List<LinkMachine> machines) {
        // This is the same cut the constructor uses, so the plan's keys match the job's tiles.
        List<int[]> tiles = cut(worldK, centerX, centerZ, tileChunks);
        Map<Long, String> shares = LinkPlanner.share(tiles, machines);
        List<LinkTile> planned = new ArrayList<>();
        for (int[] tile : tiles)
            planned.add(new LinkTile(tile[0], tile[1], tile[0] * tileChunks, tile[1] * tileChunks,
                    shares.get(key(tile[0], tile[1])), LinkTile.State.PENDING, null));
        return new LinkPlan(dimension, centerX, centerZ, worldK, tileChunks, planned);
    }

    static HostJob current() {
        return CURRENT.get();
    }

    static Optional<HostJob> latest() {
        return Optional.ofNullable(latest);
    }

    /**
     * Starts a job without a plan, open to every machine.
     */
    static String start(String dimension, int worldK, int x, int z, int tileChunks) {
        return start(dimension, worldK, x, z, tileChunks, Map.of(), true);
    }

    /**
     * Starts a job from a plan.
     */
    static String start(String dimension, LinkPlan plan, boolean helpOthers) {
        Map<Long, String> machines = new HashMap<>();
        for (LinkTile tile : plan.tiles())
            if (tile.planned() != null)
                machines.put(key(tile.tileX(), tile.tileZ()), tile.planned());
        return start(dimension, plan.sizeK(), plan.centerX(), plan.centerZ(), plan.tileChunks(), machines, helpOthers);
    }

    /**
     * Starts a distributed pregen. Returns {@code null} on success, otherwise a sentence for the caller.
     */
    private static String start(String dimension, int worldK, int x, int z, int tileChunks, Map<Long, String> plan, boolean helpOthers) {
        // The world limit and other running jobs are checked before the CAS, so a refused start
        // never replaces CURRENT or latest.
        if (!PregenJob.fitsWorld(worldK, x, z))
            return String.format(Locale.ROOT, "A %dk area around [%d, %d] reaches past the world limit.", worldK, x, z);
        if (PregenJob.current() != null || ImportTask.current() != null)
            return "A pregen or import is running on this server.";
        HostJob job = new HostJob(dimension, worldK, x, z, tileChunks, plan, helpOthers);
        // A job that loses the race is dropped, and latest keeps the winner.
        if (!CURRENT.compareAndSet(null, job))
            return "A distributed pregen is running: /ufplink host status, /ufplink cancel.";
        latest = job;
        UfpLink.LOGGER.info("[UFP Link] Distributed pregen of {}: {}k x {}k around [{}, {}] in {} tiles of {} x {} chunks{}.",
                dimension, worldK, worldK, x, z, job.tiles.size(), tileChunks, tileChunks,
                plan.isEmpty() ? "" : ", planned for " + new TreeSet<>(plan.values()));
        return null;
    }

    private synchronized boolean finished() {
        return tiles.stream().allMatch(tile -> tile.state == TileState.DONE);
    }

    /**
     * Stops the job: no new tiles go out, and it ends once no tile is out.
     */
    void cancel(String reason) {
        // Only the first reason is kept. Later cancels change nothing.
        if (stopReason == null)
            stopReason = reason;
        endIfStopped();
    }

    boolean stopped() {
        return stopReason != null;
    }

    /**
     * Next tile for a session, or {@code null} while the job only has tiles that cannot go out yet.
     */
    synchronized Tile assign(HostSession session) {
        if (stopReason != null) return null;
        String name = session.name();
        boolean ownLeft = false;
        Tile other = null;
        for (Tile tile : tiles) {
            if (tile.state != TileState.PENDING) continue;
            boolean own = tile.planned == null || tile.planned.equals(name);
            ownLeft |= own;
            // Diagonal tiles count as neighbors too, so two machines never generate touching tiles
            // at the same time. ownLeft is set before this check, so an own tile that is blocked
            // still counts as left.
            if (neighborBusy(tile)) continue; // a tile next to it is being generated
            if (own) return give(tile, session);
            // Another machine's tile is taken here only if that machine has no session. It is
            // never null here, because own is false.
            if (other == null && helpOthers && !connected(tile.planned)) other = tile;
        }
        // With no own tile left, take any free tile.
        if (other == null && helpOthers && !ownLeft)
            for (Tile tile : tiles)
                if (tile.state == TileState.PENDING && !neighborBusy(tile)) {
                    other = tile;
                    break;
                }
        return other != null ? give(other, session) : null;
    }

    private Tile give(Tile tile, HostSession session) {
        tile.state = TileState.ASSIGNED;
        tile.owner = session;
        tile.worker = session.name();
        // UNITS is static, so unit numbers never repeat across jobs, and a tile handed out again
        // gets a new one.
        tile.unit = UNITS.incrementAndGet();
        return tile;
    }

    /**
     * Whether the named machine has a session on the running host.
     */
    private static boolean connected(String machine) {
        LinkHost host = LinkHost.running();
        return host != null && host.sessions().stream().anyMatch(session -> machine.equals(session.name()));
    }

    private boolean neighborBusy(Tile tile) {
        for (Tile other : tiles)
            if (other != tile && other.state == TileState.ASSIGNED
                    && Math.abs(other.tileX - tile.tileX) <= 1 && Math.abs(other.tileZ - tile.tileZ) <= 1)
                return true;
        return false;
    }

    /**
     * Puts the tiles handed to a session back to pending.
     */
    synchronized void release(HostSession session) {
        for (Tile tile : tiles)
            if (tile.state == TileState.ASSIGNED && tile.owner == session) {
                tile.state = TileState.PENDING;
                tile.owner = null;
                tile.worker = null;
            }
        endIfStopped();
    }

    /**
     * Releases one tile back to the pending tiles.
     */
    synchronized void release(Tile tile) {
        // A tile that is already DONE stays DONE.
        if (tile.state == TileState.ASSIGNED) {
            tile.state = TileState.PENDING;
            tile.owner = null;
            tile.worker = null;
        }
    }

    synchronized String idleReason() {
        if (stopReason != null) return "the distributed pregen was stopped (" + stopReason + ")";
        long pending = tiles.stream().filter(tile -> tile.state == TileState.PENDING).count();
        return pending == 0 ? "every tile is handed out or done"
                : pending + " tiles wait for tiles next to them or for their machine";
    }

    /**
     * Current state of the job.
     */
    synchronized LinkRun snapshot() {
        List<LinkTile> shown = new ArrayList<>();
        for (Tile tile : tiles) {
            LinkTile.State state = switch (tile.state) {
                case PENDING -> LinkTile.State.PENDING;
                case ASSIGNED -> LinkTile.State.ASSIGNED;
                case DONE -> LinkTile.State.DONE;
            };
            shown.add(new LinkTile(tile.tileX, tile.tileZ, tile.minChunkX, tile.minChunkZ,
                    tile.planned, state, tile.worker));
        }
        boolean running = CURRENT.get() == this;
        // A job that is still running, or has no end time, is timed up to now.
        long ended = running || endedAt == 0 ? System.nanoTime() : endedAt;
        LinkPlan plan = new LinkPlan(dimension, centerX, centerZ, worldK, tileChunks, shown);
        return new LinkRun(plan, helpOthers, running, written, replaced, kept, held, rejected, skipped,
                (ended - startedAt) / 1_000_000, stopReason, running ? idleReason() : null);
    }

    /**
     * Stored chunks of a tile, extended by the neighbor margin.
     */
    List<Context> context(Tile tile) throws IOException {
        PregenWorlds worlds = UfpLink.worlds();
        int halo = worlds.neighborChunks();
        // The tile plus the neighbor margin on each side. For 16-chunk tiles with a margin of 2,
        // that is 20 x 20 = 400 positions, indexed x * side + z.
        int side = tileChunks + 2 * halo;
        long[] chunks = new long[side * side];
        for (int x = 0; x < side; x++)
            for (int z = 0; z < side; z++)
                chunks[x * side + z] = ChunkPos.asLong(tile.minChunkX - halo + x, tile.minChunkZ - halo + z);
        List<Context> context = new ArrayList<>();
        for (PregenWorlds.StoredChunk chunk : worlds.readChunks(dimension, chunks))
            context.add(new Context(new ChunkPos(chunk.chunk()), chunk.frame(), chunk.hash(), chunk.fullyGenerated()));
        return context;
    }

    /**
     * Whether every chunk of the tile itself is already fully generated.
     */
    boolean alreadyGenerated(Tile tile, List<Context> context) {
        int full = 0;
        for (Context chunk : context) {
            int x = chunk.pos().x - tile.minChunkX;
            int z = chunk.pos().z - tile.minChunkZ;
            // Margin chunks are ignored. Only fully generated chunks inside the tile count toward
            // tileChunks^2.
            if (chunk.full() && x >= 0 && z >= 0 && x < tileChunks && z < tileChunks) full++;
        }
        return full == tileChunks * tileChunks;
    }

    /**
     * The whole tile was generated before: counted as skipped and marked done.
     */
    void skip(Tile tile) {
        // Sessions skip tiles at the same time, so the count changes under the job's lock.
        synchronized (this) {
            skipped++;
        }
        markDone(tile);
    }

    private void markDone(Tile tile) {
        synchronized (this) {
            // worker is kept, so the snapshot still shows who generated a done tile.
            tile.state = TileState.DONE;
            tile.owner = null;
        }
        // finished() takes the lock again on its own. compareAndSet clears CURRENT only while it
        // still holds this job.
        if (finished()) {
            UfpLink.LOGGER.info("[UFP Link] Distributed pregen of {} done: {}", dimension, describe());
            endedAt = System.nanoTime();
            CURRENT.compareAndSet(this, null);
        }
    }

    /**
     * Writes one tile to the host store.
     */
    void merge(Tile tile, List<Replacement> results) throws IOException {
        PregenWorlds worlds = UfpLink.worlds();
        int dataVersion = worlds.dataVersion();
        // Every chunk is checked on its own; only valid chunks are written.
        List<Replacement> valid = new ArrayList<>();
        for (Replacement result : results) {
            String problem;
            try {
                // A chunk that fails the check is counted as rejected and dropped. The rest of the
                // tile is still merged.
                problem = ChunkFrames.checkChunk(result.data(), result.pos(), dataVersion);
            } catch (IOException | RuntimeException failure) {
                // A failing check rejects only this chunk.
                problem = failure.toString();
            }
            if (problem == null) {
                valid.add(result);
            } else {
                // Sessions merge at the same time, so the totals change under the job's lock.
                synchronized (this) {
                    rejected++;
                }
                UfpLink.LOGGER.warn("[UFP Link] Chunk [{}, {}] from a client not merged: {}", result.pos().x, result.pos().z, problem);
            }
        }
        long[] positions = valid.stream().mapToLong(result -> result.pos().toLong()).toArray();
        Set<Long> heldNow = new HashSet<>();
        for (long chunk : worlds.heldChunks(dimension, positions)) heldNow.add(chunk);
        synchronized (this) {
            held += heldNow.size();
        }
        List<PregenWorlds.ChunkWrite> writes = new ArrayList<>();
        for (Replacement result : valid) {
            // Held chunks are counted but not written. The tile is still marked done.
            if (heldNow.contains(result.pos().toLong())) continue; // held by the server
            writes.add(new PregenWorlds.ChunkWrite(result.pos().toLong(), result.data(), ChunkFrames.isFull(result.data()), result.baseHash()));
        }
        // Each write carries the client's base hash with the ABSENT_OR_UNCHANGED rule. Chunks the
        // store declines are counted as kept.
        PregenWorlds.WriteResult result = worlds.writeChunks(dimension, PregenWorlds.Store.CHUNKS, writes,
                PregenWorlds.WriteRule.ABSENT_OR_UNCHANGED, false);
        // The written array holds both new and replaced chunks. Only new chunks go to written.
        synchronized (this) {
            written += result.written().length - result.replaced();
            replaced += result.replaced();
            kept += result.kept();
        }
        markDone(tile);
    }

    synchronized void endIfStopped() {
        // The job ends only after every assigned tile has come back, so tiles that are in flight
        // can still merge after a cancel.
        if (stopReason != null && tiles.stream().noneMatch(tile -> tile.state == TileState.ASSIGNED)) {
            // endedAt keeps the first end time.
            if (endedAt == 0) endedAt = System.nanoTime();
            CURRENT.compareAndSet(this, null);
        }
    }

    synchronized String describe() {
        long done = tiles.stream().filter(tile -> tile.state == TileState.DONE).count();
        long busy = tiles.stream().filter(tile -> tile.state == TileState.ASSIGNED).count();
        // This is always measured up to now, even after the job ended. 125 s shows as "2m 05s".
        long seconds = (System.nanoTime() - startedAt) / 1_000_000_000L;
        return String.format(Locale.ROOT,
                "%dk x %dk around [%d, %d] in %s: %d/%d tiles done%s, %d being generated"
                        + " | %,d chunks written, %,d edge chunks joined, %,d kept"
                        + ", %,d held by the server, %,d rejected | %dm %02ds%s",
                worldK, worldK, centerX, centerZ, dimension, done, tiles.size(),
                skipped > 0 ? String.format(Locale.ROOT, " (%d already generated here)", skipped) : "",
                busy, written, replaced, kept, held, rejected, seconds / 60, seconds % 60,
                stopReason != null ? " | stopping: " + stopReason : "");
    }
}
