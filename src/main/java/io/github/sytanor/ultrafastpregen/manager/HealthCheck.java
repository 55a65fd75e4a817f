/*
 * Builds the list of health checks a dashboard shows, each a small map with an id, a set, a level
 * of ok, info, warn or fail, a title, a detail and an optional fix. A daemon thread started by the
 * constructor calls look every five seconds and publishes an immutable list in live. Each pass
 * reads the pregen status and the link state, keeps a rolling buffer of progress samples and a
 * per-machine record of the last chunk count. report adds a one-off check of a planned area:
 * existing chunks from region bitmaps, a disk estimate, the heap, the world border read from NBT
 * files, and a few settings.
 */
package io.github.sytanor.ultrafastpregen.manager;

import io.github.sytanor.ultrafastpregen.link.tool.Json;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * Ultra Fast Manager HealthCheck — plain-language health checks before and
 * while a run goes on. Two jobs:
 *
 * <ul>
 * <li><b>Before</b> — on request: how many chunks of the area already exist (and
 * would be replaced if {@code skip_existing_chunks} is off), the free disk against
 * the estimated output (the region files already on disk are the witness of what a
 * chunk costs), the server's memory, the world border, and the settings that
 * change what the world is made of.</li>
 * <li><b>During</b> — a background loop samples progress; a run that stopped
 * moving or slowed down, tight memory or disk, a failed run, and link machines
 * that have gone quiet, are slow or were refused are raised while they are
 * happening.</li>
 * </ul>
 */
final class HealthCheck {
    /**
     * Pause between two passes of the watch loop; also the slack allowed on the speed window, so a
     * buffer one sample short of ten minutes still qualifies.
     */
    private static final long SAMPLE_MILLIS = 5_000;
    /** Samples kept: fifteen minutes at one every five seconds. */
    private static final int KEEP_SAMPLES = 180;
    /**
     * A run whose done, progress and stage have all stayed the same this long gets a warn stall
     * check.
     */
    private static final long STALL_WARN = 5 * 60_000;
    /**
     * From this much stillness the stall check turns from warn to fail.
     */
    private static final long STALL_FAIL = 15 * 60_000;
    /** The window for "slower than its own recent work"; 0 disables the check. */
    private static final long SPEED_WINDOW = 10 * 60_000;
    /**
     * A busy link machine whose chunk count has not changed for this long is reported as silent.
     */
    private static final long SILENT_MACHINE = 5 * 60_000;
    /** Refusals younger than this are shown; older ones are history. */
    private static final long RECENT_REFUSAL = 15 * 60_000;
    /**
     * Matches region file names such as r.-1.2.mca; group 1 is the region x and group 2 the region
     * z, both possibly negative.
     */
    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /**
     * Past this many files in the region folder the sweep is skipped and the
     * check says so rather than reading them all.
     */
    private static final int MAX_REGION_FILES = 20_000;

    /**
     * Gives the region folder, the world name and the per-region chunk bitmaps that the before
     * checks count from.
     */
    private final RegionMap map;
    /**
     * Source of the setting values (skip_existing_chunks, batch_size, parallel_features,
     * terrain_pipeline) read as strings.
     */
    private final UfpSettings settings;
    /**
     * Polled for the run status map with state, done, total, progress, stage, dimension, kept and
     * chunksPerSecond.
     */
    private final PregenBridge pregen;
    /**
     * Polled for the link state: role, run, machines, refusals and client.
     */
    private final LinkBridge link;
    /**
     * Fallback place for the free-space lookup and the folder that holds the world's level.dat.
     */
    private final Path gameDirectory;

    /**
     * One progress reading taken by a watch pass; time is in epoch milliseconds.
     */
    private record Sample(long time, long done, double progress, String stage) {}

    /**
     * Per link machine: the last chunk count seen and when it last changed or the machine was last
     * idle.
     */
    private static final class Heard {
        /**
         * Starts at -1 so the first reading always counts as a change, as number never returns a
         * negative for a missing count.
         */
        long chunks = -1;
        long since;
    }

    /**
     * Samples of the tracked run, oldest first, at most KEEP_SAMPLES of them; cleared when no run
     * is running or a new run begins.
     */
    private final Deque<Sample> samples = new ArrayDeque<>();
    /**
     * When the tracked run last moved. Kept apart from the samples, which reach back only
     * fifteen minutes, so a longer stall keeps counting.
     */
    private long moved;
    /**
     * Keyed by machine name; entries for machines no longer listed are dropped on each host pass,
     * and the whole map is cleared when the role is none.
     */
    private final Map<String, Heard> machines = new HashMap<>();
    /**
     * Identifies the tracked run by dimension, center, radius and shape; empty while no run is
     * running.
     */
    private String runKey = "";
    /**
     * Replaced as a whole by each watch pass, so readers see either the old list or the new one,
     * never one half built.
     */
    private volatile List<Map<String, Object>> live = List.of();
    /**
     * Read by the watch loop before each pass; after close the thread ends within one sleep, about
     * five seconds.
     */
    private volatile boolean closed;

    HealthCheck(
            RegionMap map,
            UfpSettings settings,
            PregenBridge pregen,
            LinkBridge link,
            Path gameDirectory) {
        this.map = map;
        this.settings = settings;
        this.pregen = pregen;
        this.link = link;
        this.gameDirectory = gameDirectory;
        // The watch thread starts here, so the first live checks exist about as soon as the first
        // look finishes; until then live is empty and level reads ok.
        Thread thread = new Thread(this::watch, "UFP-Manager-Health");
        // Daemon, so this loop never keeps the JVM alive on its own.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    void close() {
        closed = true;
    }

    /** Refreshes the live checks every {@link #SAMPLE_MILLIS} until closed. */
    private void watch() {
        // No pass can run while closed is set; close only sets the flag and does not interrupt the
        // sleep.
        while (!closed) {
            try {
                // A runtime failure inside look leaves live as it was, so the dashboard shows the
                // last good checks rather than none.
                live = look();
            } catch (RuntimeException e) {
                // a failed look keeps the last checks
            }
            try {
                Thread.sleep(SAMPLE_MILLIS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag and ends the thread; the checks then stay frozen at
                // their last value.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The dashboard's constant reading: the worst level of the live checks. */
    String level() {
        // Info checks count as ok; an empty list also reads ok.
        return worst(live);
    }

    /** Everything that can be said before (or about) a run. */
    Map<String, Object> report(WebServer.Request request) {
        // The before checks come first in the list, followed by the live ones.
        List<Map<String, Object>> checks = new ArrayList<>();
        Map<String, Object> status = status();
        // The area check is skipped during a running run, when it would count chunks the run is
        // writing.
        boolean running = status != null && "RUNNING".equals(status.get("state"));
        String dimension = request.field("dimension");
        // Missing fields default to center 0, 0, radius 500 and a square; the radius is at least
        // 1, and any shape other than circle is a square.
        if (!running && dimension != null && RegionMap.validDimension(dimension)) {
            try {
                checks.addAll(before(
                        dimension,
                        whole(request.field("x"), 0),
                        whole(request.field("z"), 0),
                        Math.max(1, whole(request.field("radius"), 500)),
                        "circle".equals(request.field("shape"))));
            } catch (IOException | RuntimeException failure) {
                // An IOException or runtime failure of the area check becomes a single info check,
                // so the rest of the report is still returned.
                checks.add(check(
                        "before",
                        "before",
                        "info",
                        "The area could not be checked",
                        String.valueOf(failure.getMessage()),
                        "Try again; the server's log may say more."));
            }
        }
        // The live list is immutable and only read here, so no lock is taken.
        checks.addAll(live);
        // The report status is the worst level over both lists; a fail anywhere makes the whole
        // report fail.
        return Json.object("status", worst(checks), "running", running,
                "checks", checks, "when", System.currentTimeMillis());
    }

    // ------------------------------------------------------------------ before

    private List<Map<String, Object>> before(String dimension, int x, int z, int radius, boolean circle)
            throws IOException {
        // Adds checks in a fixed order: disk, heap, existing, then border and the settings when
        // they apply.
        List<Map<String, Object>> checks = new ArrayList<>();
        // Chunk bounds of the square around the center, inclusive. Example: x 0, radius 500 gives
        // floorDiv(-500, 16) = -32 and floorDiv(499, 16) = 31, so 64 chunks across.
        int minChunkX = Math.floorDiv(x - radius, 16);
        int maxChunkX = Math.floorDiv(x + radius - 1, 16);
        int minChunkZ = Math.floorDiv(z - radius, 16);
        int maxChunkZ = Math.floorDiv(z + radius - 1, 16);
        // Square: the exact chunk count of the bounds, 64 × 64 = 4,096 in the example. Circle: the
        // area in blocks over 256 blocks a chunk, π × 500² / 256 ≈ 3,068.
        long chunks = circle
                ? Math.round(Math.PI * radius * radius / 256.0)
                : (long) (maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1);

        // Chunks that exist already and the bytes the stored ones really cost —
        // counted over the regions touching the area when the folder holds few
        // enough files (from the region bitmaps, no chunk is read).
        Path folder = map.regionFolder(dimension);
        // existing counts chunks in the area, while storedChunks and storedBytes cover whole
        // region files and give the average size of a chunk.
        long existing = 0;
        long storedChunks = 0;
        long storedBytes = 0;
        boolean counted = true;
        // A dimension without a region folder counts nothing, so existing stays 0 and perChunk
        // falls back to the fixed sizes.
        if (folder != null) {
            List<Path> files = new ArrayList<>();
            try (Stream<Path> listed = Files.list(folder)) {
                // At most one file more than the limit is read from the listing, just enough to
                // tell that the limit was passed.
                listed.limit(MAX_REGION_FILES + 1L).forEach(files::add);
            }
            // When the limit is passed, nothing is counted and perChunk uses the fixed sizes
            // because storedChunks stays 0.
            counted = files.size() <= MAX_REGION_FILES;
            for (Path file : counted ? files : List.<Path>of()) {
                Matcher name = REGION_FILE.matcher(file.getFileName().toString());
                if (!name.matches()) {
                    continue;
                }
                // A name that matches but whose number does not fit an int throws here; report
                // turns that into the info check.
                int regionX = Integer.parseInt(name.group(1));
                int regionZ = Integer.parseInt(name.group(2));
                // Skips regions whose 32 × 32 chunk square misses the area's bounds. Example:
                // region -1 holds chunks -32 to -1.
                if (regionX * 32 + 31 < minChunkX
                        || regionX * 32 > maxChunkX
                        || regionZ * 32 + 31 < minChunkZ
                        || regionZ * 32 > maxChunkZ) {
                    continue;
                }
                // The bitmap is read as 1024 bits, one per chunk of the region, 128 bytes in all.
                byte[] bits = map.chunks(dimension, regionX, regionZ);
                int inFile = 0;
                // Every set bit adds to inFile, even outside the area, because the file size below
                // is the size of the whole region.
                for (int index = 0; index < 1024; index++) {
                    // Bit index & 7 of byte index >> 3. Example: index 37 is bit 5 of byte 4.
                    if ((bits[index >> 3] & (1 << (index & 7))) == 0) {
                        continue;
                    }
                    inFile++;
                    // Chunk x within the region is index & 31 and chunk z is index >> 5; index 37
                    // is local x 5, z 1.
                    int chunkX = regionX * 32 + (index & 31);
                    int chunkZ = regionZ * 32 + (index >> 5);
                    if (chunkX < minChunkX
                            || chunkX > maxChunkX
                            || chunkZ < minChunkZ
                            || chunkZ > maxChunkZ) {
                        continue;
                    }
                    // A circle chunk counts when its middle block, chunkX × 16 + 8, lies within
                    // the radius of the center.
                    if (circle) {
                        double dx = chunkX * 16 + 8.0 - x;
                        double dz = chunkZ * 16 + 8.0 - z;
                        if (dx * dx + dz * dz > (double) radius * radius) {
                            continue;
                        }
                    }
                    existing++;
                }
                // These totals come only from regions that touch the area, so the average reflects
                // nearby terrain.
                storedChunks += inFile;
                storedBytes += Files.size(file);
            }
        }
        existing = Math.min(existing, chunks); // the circle's chunk count is an estimate

        // With 500 or more stored chunks, their own average, at least 512 bytes; example 4,000,000
        // bytes for 800 chunks gives 5,000. With fewer, 1,500 for the_end and 9,000 for any other
        // dimension.
        long perChunk = storedChunks >= 500
                ? Math.max(512, storedBytes / storedChunks)
                : dimension.equals("minecraft:the_end") ? 1_500 : 9_000;
        Map<String, String> values = settings.values();
        // Only the exact string "false" turns skipping off; a missing value keeps existing chunks.
        boolean keep = !"false".equals(values.get("skip_existing_chunks"));
        // When existing chunks are kept only the rest is written; otherwise every chunk of the
        // area is generated again.
        long toWrite = keep ? chunks - existing : chunks;
        // Ten percent on top of the estimate. Example: 1,000 chunks at 9,000 bytes need 9,900,000
        // bytes, shown as 9 MB.
        long needed = toWrite * perChunk * 11 / 10;
        // -1 means the disk could not be read, and then no disk check is added.
        long free = freeBytes(folder);
        if (free >= 0) {
            String detail = String.format(
                    Locale.ROOT,
                    "About %s for %,d chunks (%,d bytes a chunk%s); %s free.",
                    size(needed),
                    toWrite,
                    perChunk,
                    storedChunks >= 500 ? ", as the chunks stored here" : ", a usual size",
                    size(free));
            // Fail below the estimate, warn below one and a half times it (14,850,000 bytes in the
            // example), ok above.
            if (free < needed) {
                checks.add(check(
                        "disk",
                        "before",
                        "fail",
                        "Not enough disk space for this area",
                        detail,
                        "Free " + size(needed - free) + " more on the world's disk,"
                                + " or choose a smaller area."));
            } else if (free < needed * 3 / 2) {
                checks.add(check(
                        "disk",
                        "before",
                        "warn",
                        "Disk space is just enough",
                        detail,
                        "The estimate can be off by a third; free more space or watch the run."));
            } else {
                checks.add(check("disk", "before", "ok", "Disk space", detail, null));
            }
        }

        // The server's memory against the batch size.
        long heap = Runtime.getRuntime().maxMemory() >> 20;
        // The batch size is only shown in the text; 1000 stands in the text when the setting is
        // missing.
        String batch = values.getOrDefault("batch_size", "1000");
        // maxMemory shifted by 20 gives whole MB; below 1,900 is fail, below 3,900 warn, anything
        // else ok.
        if (heap < 1900) {
            checks.add(check(
                    "heap",
                    "before",
                    "fail",
                    "Too little memory",
                    heap + " MB for the server; the mod is tested from 2 GB.",
                    "Give the server at least 2 GB (-Xmx2G), better 4 GB or more."));
        } else if (heap < 3900) {
            checks.add(check(
                    "heap",
                    "before",
                    "warn",
                    "Little memory: the run will be slower",
                    heap + " MB for the server. Batches of " + batch
                            + " blocks may be cut down and run one at a time.",
                    "Give the server 4 GB or more (-Xmx4G) for full-size batches."));
        } else {
            checks.add(check(
                    "heap", "before", "ok", "Memory", heap + " MB for the server, batches of " + batch + " blocks.", null));
        }

        // The order of branches means the replace warning appears only when counting ran and found
        // chunks while skipping is off.
        if (!counted) {
            checks.add(check(
                    "existing",
                    "before",
                    "info",
                    "Chunks that exist were not counted",
                    "The dimension has more than " + MAX_REGION_FILES + " region files.",
                    null));
        } else if (existing > 0 && !keep) {
            checks.add(check(
                    "existing",
                    "before",
                    "warn",
                    String.format(Locale.ROOT, "%,d chunks of this area exist and will be replaced", existing),
                    "skip_existing_chunks is false: every chunk of the area is generated again."
                            + " Whatever players built, placed or took there is lost.",
                    "Turn \"Keep chunks that exist\" on in the Server tab unless you mean to"
                            + " replace them, and keep a copy of the world."));
        } else {
            // Zero chunks gives 0% rather than a division by zero.
            long percent = chunks == 0 ? 0 : Math.round(existing * 100.0 / chunks);
            checks.add(check(
                    "existing",
                    "before",
                    "ok",
                    "Chunks that exist already",
                    String.format(
                            Locale.ROOT,
                            "%,d of %,d (%d%%) exist and are kept; %,d will be generated.",
                            existing,
                            chunks,
                            percent,
                            toWrite),
                    null));
        }

        // The area against the dimension's world border.
        double[] border = worldBorder(dimension);
        // Checked only when a border was read and its size is above 0 and below 59,000,000.
        if (border != null && border[2] > 0 && border[2] < 59_000_000.0) {
            double half = border[2] / 2;
            // Compares the square extent around the center with the border square, so a circle is
            // tested by its bounding square.
            boolean outside = x - radius < border[0] - half
                    || x + radius > border[0] + half
                    || z - radius < border[1] - half
                    || z + radius > border[1] + half;
            String detail = String.format(
                    Locale.ROOT,
                    "The border is %,.0f blocks wide around %,.0f, %,.0f.",
                    border[2],
                    border[0],
                    border[1]);
            if (outside) {
                checks.add(check(
                        "border",
                        "before",
                        "warn",
                        "The area reaches beyond the world border",
                        detail,
                        "Players cannot go there. /pregen worldborder takes the border's"
                                + " center and size."));
            } else {
                checks.add(check("border", "before", "ok", "Inside the world border", detail, null));
            }
        }

        // Settings that change what the world is made of.
        if ("always".equals(values.get("parallel_features"))) {
            checks.add(check(
                    "features",
                    "before",
                    "warn",
                    "parallel_features is always",
                    "Features run on all threads even when another mod keeps state while it"
                            + " places them. In packs with such mods (BCLib) the world then is"
                            + " not the pack's own: their features land elsewhere and some come"
                            + " out rarer.",
                    "Set \"Features on all threads\" to Auto in the Server tab unless you"
                            + " tested this pack with it."));
        }
        if ("vanilla".equals(values.get("terrain_pipeline"))) {
            checks.add(check(
                    "terrain",
                    "before",
                    "info",
                    "The terrain path is Minecraft's own",
                    "terrain_pipeline is vanilla: the same world, slower.",
                    "Auto picks the fast path where it is safe."));
        }
        return checks;
    }

    /** The free bytes of the disk holding {@code folder}, or -1 when it cannot be read. */
    private long freeBytes(Path folder) {
        // Walks up to the nearest folder that exists, so a region folder not yet created is
        // measured on its parent's disk.
        Path place = folder;
        while (place != null && !Files.exists(place)) {
            place = place.getParent();
        }
        // A null folder, or a path with no existing ancestor, falls back to the game directory.
        if (place == null) {
            place = gameDirectory;
        }
        try {
            // Usable space rather than raw free space; any failure of the store lookup reads as
            // -1.
            return Files.getFileStore(place).getUsableSpace();
        } catch (IOException | RuntimeException unknown) {
            return -1;
        }
    }

    /** {@code {centerX, centerZ, size}} of the dimension's border, or null. */
    private double[] worldBorder(String dimension) {
        // The dimension's own world_border.dat first; for the overworld, level.dat.
        Path regions = map.regionFolder(dimension);
        // The dimension folder is taken as the region folder's parent.
        if (regions != null && regions.getParent() != null) {
            Map<String, Double> own = numbers(
                    regions.getParent().resolve("data").resolve("minecraft").resolve("world_border.dat"));
            // The border is used only when all three values were found.
            if (own.containsKey("center_x") && own.containsKey("center_z") && own.containsKey("size")) {
                return new double[] {own.get("center_x"), own.get("center_z"), own.get("size")};
            }
        }
        // This fallback is reached when world_border.dat is missing or lacks any of its values,
        // and only the overworld has it.
        String world = map.worldName();
        // Other dimensions without their own border file get null, and no border check is added.
        if (world != null && dimension.equals("minecraft:overworld")) {
            Map<String, Double> level = numbers(gameDirectory.resolve(world).resolve("level.dat"));
            Double x = level.get("BorderCenterX");
            Double z = level.get("BorderCenterZ");
            Double size = level.get("BorderSize");
            return x != null && z != null && size != null
                    ? new double[] {x, z, size} : null;
        }
        return null;
    }

    /**
     * The double fields from a GZIP-compressed NBT file — just enough of NBT to
     * read the border; an unreadable file reads as nothing.
     */
    private static Map<String, Double> numbers(Path file) {
        // Doubles from nested compounds and lists land in this one flat map; a later double of the
        // same name replaces an earlier one.
        Map<String, Double> found = new HashMap<>();
        // A missing file reads as an empty map, not as an error.
        if (!Files.isRegularFile(file)) {
            return found;
        }
        // The file is read through GZIP with a 64 KiB buffer and DataInputStream, whose readUTF
        // matches the length-prefixed names the code reads.
        try (InputStream in = Files.newInputStream(file);
                DataInputStream data = new DataInputStream(new GZIPInputStream(in, 64 * 1024))) {
            // The root tag must be a compound (type 10, the one compound reads); any other root
            // gives an empty map.
            if (data.readUnsignedByte() != 10) {
                return found;
            }
            // The root's name is read and dropped.
            data.readUTF();
            // Depth 0 here; each nested compound adds one.
            compound(data, found, 0);
        } catch (IOException | RuntimeException unreadable) {
            // Any failure clears what was already read, so the caller never sees part of a file.
            found.clear();
        }
        return found;
    }

    /** Reads a compound's tags up to its end tag, keeping the doubles by name. */
    private static void compound(DataInputStream data, Map<String, Double> found, int depth) throws IOException {
        // More than 64 levels of nesting throws, which numbers turns into an empty map.
        if (depth > 64) {
            throw new IOException("too deep");
        }
        while (true) {
            // Type 0 ends the compound; every other tag has a name after its type byte.
            int type = data.readUnsignedByte();
            if (type == 0) {
                return;
            }
            String name = data.readUTF();
            // Only type 6 values are kept, read as doubles; every other tag is skipped by its
            // size.
            if (type == 6) {
                found.put(name, data.readDouble());
            } else {
                skip(data, type, found, depth);
            }
        }
    }

    /**
     * Moves past one tag's payload without keeping it, except for type 6 doubles inside lists and
     * compounds nested in it.
     */
    private static void skip(DataInputStream data, int type, Map<String, Double> found, int depth)
            throws IOException {
        // Types 1 to 6 have fixed sizes of 1, 2, 4, 8, 4 and 8 bytes.
        switch (type) {
            case 1 -> data.skipNBytes(1);
            case 2 -> data.skipNBytes(2);
            case 3, 5 -> data.skipNBytes(4);
            case 4, 6 -> data.skipNBytes(8);
            // Length-prefixed payloads: an int count of bytes for 7, an unsigned short for 8, and
            // int counts of 4-byte or 8-byte items for 11 and 12.
            case 7 -> data.skipNBytes(data.readInt());
            case 8 -> data.skipNBytes(data.readUnsignedShort());
            // A list carries its element type and an int count; its elements have no names, so
            // they are skipped or read one after another.
            case 9 -> {
                int inner = data.readUnsignedByte();
                int count = data.readInt();
                for (int i = 0; i < count; i++) {
                    if (inner == 10) {
                        compound(data, found, depth + 1);
                    } else {
                        skip(data, inner, found, depth + 1);
                    }
                }
            }
            case 10 -> compound(data, found, depth + 1);
            // The count is widened to long before it is multiplied, so a large count cannot
            // overflow an int.
            case 11 -> data.skipNBytes(4L * data.readInt());
            case 12 -> data.skipNBytes(8L * data.readInt());
            default -> throw new IOException("unknown tag " + type);
        }
    }

    // ----------------------------------------------------------------- during

    private Map<String, Object> status() {
        // Returns null when the poll has no status map.
        Object status = pregen.poll(-1L).get("status");
        return status instanceof Map ? (Map<String, Object>) status : null;
    }

    /**
     * Synchronized because samples, moved, machines and runKey are only changed here. The returned
     * list is an immutable copy, so request threads can read live without the lock.
     */
    private synchronized List<Map<String, Object>> look() {
        List<Map<String, Object>> checks = new ArrayList<>();
        long now = System.currentTimeMillis();
        Map<String, Object> status = status();
        // Only a RUNNING state feeds the samples; any other state resets the tracked run.
        if (status != null && "RUNNING".equals(status.get("state"))) {
            run(checks, status, now);
        } else {
            // With the run gone, the next running run starts a fresh buffer and key.
            samples.clear();
            runKey = "";
            // A failed run is reported until the state changes; done and total read 0 when
            // missing.
            if (status != null && "FAILED".equals(status.get("state"))) {
                checks.add(check(
                        "failed",
                        "run",
                        "fail",
                        "The last run failed",
                        "It stopped at " + number(status, "done") + " of " + number(status, "total")
                                + " chunks: " + status.get("stage") + ".",
                        "The server's log has the cause. /pregen resume (or Resume on the"
                                + " Pregen tab) continues from what was saved."));
            }
        }
        // Link checks are made whatever the pregen state.
        link(checks, now);
        // An immutable copy, so a reader of live cannot see the list change.
        return List.copyOf(checks);
    }

    /**
     * Adds the stall check, the speed check when enough samples exist, the memory check when the
     * pools report usage, and the disk check while chunks are left.
     */
    private void run(List<Map<String, Object>> checks, Map<String, Object> status, long now) {
        long done = number(status, "done");
        long total = number(status, "total");
        double progress =
                status.get("progress") instanceof Number value ? value.doubleValue() : 0;
        String stage = String.valueOf(status.get("stage"));
        // Two runs with the same dimension, center, radius and shape share a key, so only a drop
        // in done tells them apart.
        String key = status.get("dimension") + "," + status.get("x") + "," + status.get("z")
                + "," + status.get("radius") + "," + status.get("shape");
        // A new key or done going backwards starts a new tracking: the buffer is emptied and the
        // stall clock restarts from now.
        if (!key.equals(runKey) || (!samples.isEmpty() && done < samples.peekLast().done())) {
            samples.clear();
            runKey = key;
            moved = now;
        }
        // 180 samples at five-second steps keep about fifteen minutes; the oldest leave first.
        samples.addLast(new Sample(now, done, progress, stage));
        // The loop, rather than one removal, keeps the bound even if more than one sample is over.
        while (samples.size() > KEEP_SAMPLES) {
            samples.removeFirst();
        }

        // Stalled: nothing moved for a while. Motion is a change of done,
        // progress or stage — never the rate.
        Sample before = null;
        // Samples are in time order, so moved ends at the time of the last change in the buffer;
        // when nothing changed it keeps its earlier value, even from before the buffer's start.
        for (Sample sample : samples) {
            if (before != null && (sample.done() != before.done()
                    || sample.progress() != before.progress()
                    || !sample.stage().equals(before.stage()))) {
                // Changes of done, progress or stage all count, so a run busy in a stage that adds
                // no chunks is not stalled.
                moved = sample.time();
            }
            before = sample;
        }
        // Example: 6 minutes without a change gives 360,000 ms, a warn; 15 minutes or more is a
        // fail.
        long still = now - moved;
        // The minutes shown are rounded down.
        if (still >= STALL_WARN) {
            checks.add(check(
                    "stall",
                    "run",
                    still >= STALL_FAIL ? "fail" : "warn",
                    "No progress for " + (still / 60_000) + " minutes",
                    "The run stands at " + done + " of " + total + " chunks, stage: " + stage + ".",
                    "Look at the server's log and its CPU use. If it hangs:"
                            + " /pregen stop, then /pregen resume continues from"
                            + " what was saved; a server restart continues by itself."));
        } else {
            checks.add(check("stall", "run", "ok", "The run is moving", done + " of " + total + " chunks, stage: " + stage + ".", null));
        }

        // Slower than its own recent work.
        double average =
                status.get("chunksPerSecond") instanceof Number rate ? rate.doubleValue() : 0;
        // The buffer is never empty here, as a sample was just added.
        Sample first = samples.peekFirst();
        long span = now - first.time();
        // Counts how many different done values the buffer holds; a nearly still run with fewer
        // than three gets no speed check.
        long steps = samples.stream()
                .map(Sample::done)
                .distinct()
                .count();
        // The buffer must reach back at least 595,000 ms, the run must report an overall rate, and
        // done must have taken three values.
        if (SPEED_WINDOW > 0 && span >= SPEED_WINDOW - SAMPLE_MILLIS && steps >= 3 && average > 0) {
            // Example: 12,000 chunks over 600,000 ms is 20 chunks/s; against an average of 50 that
            // is below half, so a warn.
            double recent = (done - first.done()) * 1_000.0 / span;
            if (recent < average * 0.5) {
                checks.add(check(
                        "speed",
                        "run",
                        "warn",
                        "The run has slowed down",
                        String.format(
                                Locale.ROOT,
                                "%.0f chunks/s over the last %d minutes, %.0f over the whole run.",
                                recent,
                                span / 60_000,
                                average),
                        "Something else may be using the CPU or the disk"
                                + " (players, a backup, another server)."
                                + " Lower \"Threads\" if players are online."));
            } else {
                checks.add(check(
                        "speed",
                        "run",
                        "ok",
                        "Speed",
                        String.format(
                                Locale.ROOT,
                                "%.0f chunks/s over the last %d minutes, %.0f over the whole run.",
                                recent,
                                span / 60_000,
                                average),
                        null));
            }
        }

        // The heap still in use after the last collections.
        long max = Runtime.getRuntime().maxMemory();
        // Sums, for heap pools only, the usage measured after the last collection, which is closer
        // to live data than the current usage.
        long kept = 0;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // Pools that report no usage after a collection give null and are skipped.
            MemoryUsage usage = pool.getType() == MemoryType.HEAP ? pool.getCollectionUsage() : null;
            if (usage != null) {
                kept += usage.getUsed();
            }
        }
        // No memory check when nothing was measured, for example before any collection.
        if (max > 0 && kept > 0) {
            // Example: 3,800 MB kept of 4,000 MB is 95%, at or above 92, so a warn.
            long percent = kept * 100 / max;
            String detail = (kept >> 20) + " MB of " + (max >> 20)
                    + " MB stay in use after a collection (" + percent + "%).";
            if (percent >= 92) {
                checks.add(check(
                        "heap-run",
                        "run",
                        "warn",
                        "Memory is tight",
                        detail,
                        "The run may cut its batches down or run out of memory."
                                + " Give the server more memory, or lower \"Batch size\""
                                + " for the next run."));
            } else {
                checks.add(check("heap-run", "run", "ok", "Memory during the run", detail, null));
            }
        }

        // Disk: what this run still needs against what is left.
        String dimension = String.valueOf(status.get("dimension"));
        // An invalid dimension gives a null folder, and freeBytes then measures the game
        // directory's disk.
        Path folder = RegionMap.validDimension(dimension) ? map.regionFolder(dimension) : null;
        long free = freeBytes(folder);
        // Chunks the run keeps are not written, so they are taken out; the result is never below
        // 0.
        long left = Math.max(0, total - done - number(status, "kept"));
        // Uses the fixed sizes, 1,500 bytes for the_end and 9,000 otherwise, plus ten percent, not
        // the measured average of the before check.
        long needed = left
                * (dimension.equals("minecraft:the_end") ? 1_500 : 9_000)
                * 11
                / 10;
        // When nothing is left or the disk cannot be read, no disk check is added.
        if (free >= 0 && left > 0) {
            String detail = String.format(Locale.ROOT, "%,d chunks to go, about %s; %s free.", left, size(needed), size(free));
            // Only fail or ok here; there is no warn margin as in the before check.
            if (free < needed) {
                checks.add(check(
                        "disk-run",
                        "run",
                        "fail",
                        "The disk will be full before the run ends",
                        detail,
                        "Free space now, or stop the run (it can be resumed) before"
                                + " the disk is full."));
            } else {
                checks.add(check("disk-run", "run", "ok", "Disk space for the rest of the run", detail, null));
            }
        }
    }

    private void link(List<Map<String, Object>> checks, long now) {
        // The role decides the path: none clears the machine records, host checks the machines,
        // and a client without a host gets a warning.
        Map<String, Object> state = link.poll();
        String role = String.valueOf(state.get("role"));
        // Leaving the link forgets the machines, so silence counting starts over when they are
        // seen again.
        if (role.equals("none")) {
            machines.clear();
            return;
        }
        // run may be missing, and then nothing counts as running and no rejected chunks are shown.
        Map<String, Object> run = state.get("run") instanceof Map
                ? (Map<String, Object>) state.get("run") : null;
        boolean running = run != null && Boolean.TRUE.equals(run.get("running"));
        List<Object> listed = state.get("machines") instanceof List
                ? (List<Object>) state.get("machines") : List.of();
        // Only the host lists the machines and checks their speed and silence.
        if (role.equals("host")) {
            // A distributed run with no connected machine is a fail, because nothing can be
            // produced.
            if (running && listed.isEmpty()) {
                checks.add(check(
                        "link-machines",
                        "link",
                        "fail",
                        "A distributed run is going on and no machine is connected",
                        "Tiles wait until a machine joins.",
                        "Start a client and run the host's line there: /ufplink set client <invite>."));
            }
            // The median busy machine's rate is the yardstick for "slower than the rest".
            List<Double> speeds = new ArrayList<>();
            // Only busy machines with a rate above zero count towards the median.
            for (Object entry : listed) {
                Map<String, Object> machine = (Map<String, Object>) entry;
                if (Boolean.TRUE.equals(machine.get("busy"))
                        && machine.get("chunksPerSecond") instanceof Number speed
                        && speed.doubleValue() > 0) {
                    speeds.add(speed.doubleValue());
                }
            }
            // Sorted ascending; the median is the element at size / 2, the upper middle for an
            // even count. Example: 10, 30, 40, 50 gives 40.
            speeds.sort(null);
            double median = speeds.isEmpty() ? 0 : speeds.get(speeds.size() / 2);

            // Names seen this pass; anything else is dropped from machines after the loop.
            List<String> seen = new ArrayList<>();
            for (Object entry : listed) {
                Map<String, Object> machine = (Map<String, Object>) entry;
                String name = String.valueOf(machine.get("name"));
                seen.add(name);
                // A machine seen for the first time gets a new record whose count of -1 differs
                // from any reading.
                Heard heard = machines.computeIfAbsent(name, key -> new Heard());
                long chunks = number(machine, "chunks");
                boolean busy = Boolean.TRUE.equals(machine.get("busy"));
                // The silence clock restarts when the count moves or the machine is idle, so only
                // a busy machine with a stuck count can go silent.
                if (chunks != heard.chunks || !busy) {
                    heard.chunks = chunks;
                    heard.since = now;
                }
                // A silent machine gets only the silent warning; the slow test in the else branch
                // is not reached for it.
                if (busy && now - heard.since >= SILENT_MACHINE) {
                    checks.add(check(
                            "link-silent-" + name,
                            "link",
                            "warn",
                            "Machine " + name + " has sent nothing for "
                                    + ((now - heard.since) / 60_000) + " minutes",
                            "It holds a tile and no chunk of it has arrived.",
                            "Look at that server's log. If it hangs, stop it:"
                                    + " its tile goes back to the others."));
                } else if (busy && speeds.size() >= 2
                        && machine.get("chunksPerSecond") instanceof Number speed
                        && speed.doubleValue() > 0
                        && speed.doubleValue() < median * 0.4) {
                    // Slow means under 40% of the median, with at least two busy rates. Example:
                    // median 40 makes any rate below 16 slow.
                    checks.add(check(
                            "link-slow-" + name,
                            "link",
                            "warn",
                            "Machine " + name + " is much slower than the others",
                            String.format(
                                    Locale.ROOT,
                                    "%.0f chunks/s; the middle one of the busy machines makes %.0f.",
                                    speed.doubleValue(),
                                    median),
                            "Give it fewer tiles in the plan, or look at what else"
                                    + " runs on it."));
                }
            }
            // Drops records of machines that left, so a returning machine starts its silence count
            // afresh.
            machines.keySet().retainAll(seen);

            // Chunks from clients the host would not take, and recent refusals.
            if (run != null && number(run, "rejected") > 0) {
                checks.add(check(
                        "link-rejected",
                        "link",
                        "warn",
                        number(run, "rejected") + " chunks from clients were not taken",
                        "A chunk a client sent did not pass the host's check"
                                + " (another Minecraft version, a damaged chunk).",
                        "The host's log names each one. The tile still counts as"
                                + " done: generate the area again with \"Keep chunks"
                                + " that exist\" on to fill the holes."));
            }
            // A missing refusals list is treated as empty.
            List<Object> refusals = state.get("refusals") instanceof List
                    ? (List<Object>) state.get("refusals") : List.of();
            int shown = 0;
            for (Object entry : refusals) {
                Map<String, Object> refusal = (Map<String, Object>) entry;
                // shown only counts refusals inside the fifteen-minute window, because the age
                // test comes first; at most three are added.
                if (now - number(refusal, "when") <= RECENT_REFUSAL && shown++ < 3) {
                    checks.add(check(
                            "link-refused-" + refusal.get("name"),
                            "link",
                            "warn",
                            "Machine " + refusal.get("name") + " was refused",
                            String.valueOf(refusal.get("reason")),
                            "A client must have the host's Minecraft version, mods"
                                    + " and world settings; the reason names what differs."));
                }
            }
            // The ok summary is added only when no check of the link set was added on this host
            // pass.
            if (checks.stream().noneMatch(check -> "link".equals(check.get("set")))) {
                checks.add(check(
                        "link",
                        "link",
                        "ok",
                        "Link network",
                        listed.size()
                                + (listed.size() == 1 ? " machine" : " machines")
                                + " connected" + (running ? ", a distributed run is going on." : "."),
                        null));
            }
        } else if (role.equals("client") && state.get("client") == null) {
            // A client role whose client state is null warns; a connected client adds nothing.
            checks.add(check(
                    "link-client",
                    "link",
                    "warn",
                    "This client has no host",
                    "It is set to be a client and is not connected.",
                    "Run the host's line again (/ufplink set client <invite>),"
                            + " or /ufplink set none."));
        }
    }

    // ----------------------------------------------------------------- shared

    private static Map<String, Object> check(
            String id, String set, String level, String title, String detail, String fix) {
        // fix may be null for ok and info checks; every check carries all six keys.
        return Json.object(
                "id", id, "set", set, "level", level, "title", title, "detail", detail, "fix", fix);
    }

    /**
     * Returns at the first fail found; otherwise warn if any check warns, else ok.
     */
    private static String worst(List<Map<String, Object>> checks) {
        String worst = "ok";
        for (Map<String, Object> check : checks) {
            Object level = check.get("level");
            if ("fail".equals(level)) {
                return "fail";
            }
            if ("warn".equals(level)) {
                worst = "warn";
            }
        }
        return worst;
    }

    /**
     * A missing or non-numeric value reads as 0; fractions are cut off by longValue.
     */
    private static long number(Map<String, Object> map, String name) {
        return map.get(name) instanceof Number value ? value.longValue() : 0;
    }

    /**
     * A request field as an integer, rounded and clamped to ±30,000,000; absent or
     * not a number gives the fallback.
     */
    private static int whole(String text, int fallback) {
        // A missing field gives the fallback.
        if (text == null) {
            return fallback;
        }
        try {
            // Example: "12.6" gives 13, "1e9" is clamped to 30,000,000, and "abc" gives the
            // fallback.
            return (int) Math.max(-30_000_000L, Math.min(30_000_000L, Math.round(Double.parseDouble(text.trim()))));
        } catch (NumberFormatException wrong) {
            return fallback;
        }
    }

    /**
     * From one GiB up, GB with one decimal; below it, whole MB and never less than 1, so 0 bytes
     * reads as 1 MB.
     */
    private static String size(long bytes) {
        if (bytes >= 1L << 30) {
            return String.format(Locale.ROOT, "%.1f GB", bytes / (double) (1L << 30));
        }
        return String.format(Locale.ROOT, "%.0f MB", Math.max(1, bytes / (1024d * 1024d)));
    }
}
