/*
 * Reads the pregen settings from a key=value properties file in the config directory and returns
 * them as an immutable set of final fields. load first renames an older-named file into place,
 * creates the file with a header when it is absent, and appends the documented section of every
 * key the file lacks. It then parses each key with range or vocabulary checks; a bad value goes to
 * the warn consumer and is replaced by its default. set rewrites one key in place after load has
 * made the file complete. Static helpers estimate a batch's heap from its chunk grid and shrink a
 * batch to fit the heap that the memory pool beans report as free.
 */
package com.example.pregen;

import java.io.IOException;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

/** Reads config/ultrafastpregen.conf. Creates the file with documented defaults and appends
    defaults for missing keys. */
final class PreGenConfig {
    /**
     * Resolved against the config directory by both load and set, so the two always touch the same
     * file.
     */
    static final String FILE_NAME = "ultrafastpregen.conf";
    /** Older file names; renamed to FILE_NAME when that is absent. */
    static final List<String> LEGACY_FILE_NAMES =
            List.of("inmemory-pregen.conf", "inmemory-pregen.properties");

    /**
     * Used when batch_size is absent, is not a number, or lies outside
     * MIN_BATCH_SIZE..MAX_BATCH_SIZE. It sits inside that range, so the fallback never needs
     * checking again.
     */
    static final int DEFAULT_BATCH_SIZE = 1000;
    /**
     * Lower bound only for the configured value; fitBatchToHeap may still shrink a batch below it,
     * down to MIN_FITTED_BATCH_SIZE.
     */
    static final int MIN_BATCH_SIZE = 512;
    /** The floor a batch is shrunk to when it does not fit the free heap. */
    static final int MIN_FITTED_BATCH_SIZE = 256;
    /** Estimated live heap of one chunk of a batch's grid. */
    static final long BYTES_PER_GRID_CHUNK = 300L * 1024;
    static final int MAX_BATCH_SIZE = 10_000;
    /**
     * Upper bound for both a hand-set threads value and the detected core count, which is clamped
     * to it.
     */
    static final int MAX_THREADS = 128;
    /**
     * Written only when the file is created. It starts with '#', so Properties reads it as a
     * comment and the new file yields no keys.
     */
    private static final String HEADER =
            "# Ultra Fast Pregen settings (key=value). Re-read on every /pregen start.\n";

    /** Estimated live heap (bytes) of a batch with the given edge: its chunk grid plus a margin
        of 18 chunks, at BYTES_PER_GRID_CHUNK each. */
    static long heapForBatch(int batchSizeBlocks) {
        // (b + 15) / 16 rounds the block edge up to whole chunks, and long arithmetic keeps side *
        // side from overflowing. Example for 1000: 1015 / 16 = 63, plus 18 gives 81; 81 * 81 =
        // 6561 chunks, times 307200 bytes, is 2,015,539,200 bytes.
        long side = (batchSizeBlocks + 15) / 16 + 18;
        return side * side * BYTES_PER_GRID_CHUNK;
    }

    /** Whether two batches of the given edge fit the given free heap. */
    static boolean overlapFits(int batchSizeBlocks, long freeHeapBytes) {
        // Doubles the single-batch estimate. For 1000 that is 4,031,078,400 bytes, so both batches
        // fit only when at least that much heap is free.
        return 2 * heapForBatch(batchSizeBlocks) <= freeHeapBytes;
    }

    /** The batch edge (at most the request, down to the floor) whose estimate fits the given
        free heap, shrinking by a quarter per step. */
    static int fitBatchToHeap(int configured, long freeHeapBytes) {
        int batch = configured;
        // Ends when the estimate fits or the floor is reached. A request already at or below 256
        // comes back unchanged, even when it does not fit.
        while (batch > MIN_FITTED_BATCH_SIZE && heapForBatch(batch) > freeHeapBytes) {
            // Integer three quarters rounds down. Example with 1.5e9 bytes free: 1000 needs
            // 2,015,539,200, so it drops to 750; 750 gives (765 / 16) + 18 = 65 chunks per side
            // and 4225 * 307200 = 1,297,920,000, which fits, so 750 is returned.
            batch = Math.max(MIN_FITTED_BATCH_SIZE, batch * 3 / 4);
        }
        return batch;
    }

    /** Free heap: the maximum heap minus the heap pools' usage after the last collection when
        one ran, otherwise minus the heap currently in use. */
    static long freeHeapBytes() {
        long tenuredLive = 0;
        boolean measured = false;
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getType() == MemoryType.HEAP) {
                // getCollectionUsage returns null for a pool that does not support it. Only
                // non-null pools are summed and mark the figure as measured.
                MemoryUsage collected = pool.getCollectionUsage();
                if (collected != null) {
                    tenuredLive += collected.getUsed();
                    measured = true;
                }
            }
        }
        Runtime runtime = Runtime.getRuntime();
        if (!measured) {
            // Fallback when no heap pool reported usage after collection: the heap currently in
            // use, which also counts garbage not yet collected.
            tenuredLive = runtime.totalMemory() - runtime.freeMemory();
        }
        // Clamped to zero so the result is never negative, even when the live figure exceeds the
        // maximum heap.
        return Math.max(0, runtime.maxMemory() - tenuredLive);
    }

    /** Which terrain pipeline fills the noise and surface steps. */
    enum TerrainPipeline { AUTO, FUSED, VANILLA }

    /** How far a run generates each chunk. */
    enum Depth { FULL, FEATURES, TERRAIN }

    /** Documented sections in file order; appended verbatim when the key is missing. */
    private static final Map<String, String> SECTIONS = new LinkedHashMap<>();
    static {
        // Keys are inserted in file order, and LinkedHashMap keeps that order when sections are
        // appended. Only ufp's text starts with a blank line, so ufp, ufplink and ufpmanager form
        // one block under the shared comment.
        SECTIONS.put("ufp", "\n" +
                "# ufp, ufplink, ufpmanager: the parts of the mod, each on or off. Also set, at once and\n" +
                "#   without a restart, by /pregen ufp|ufplink|ufpmanager on|off.\n" +
                "#   ufp        - Ultra Fast Pregen itself. Off: no run starts or continues, and the two\n" +
                "#                parts below wait for it. Default: on.\n" +
                "ufp=on\n");

        SECTIONS.put("ufplink", "" +
                "#   ufplink    - Ultra Fast Pregen Link: pregen in a separate world of this server or on\n" +
                "#                other servers (/ufplink). Default: off.\n" +
                "ufplink=off\n");

        SECTIONS.put("ufpmanager", "" +
                "#   ufpmanager - Ultra Fast Pregen Manager: a web page to run pregens (/ufpmanager; its\n" +
                "#                own settings are in ufpmanager.conf). Default: off.\n" +
                "ufpmanager=off\n");

        // The allowed range and the default are built from the constants, so the documented text
        // always matches what load checks.
        SECTIONS.put("batch_size", "\n" +
                "# batch_size: edge of one tile in blocks; one tile at a time is generated in RAM.\n" +
                "#   Memory grows with the square of this value. Measured peak of live heap:\n" +
                "#   750 about 1.0 GB, 1000 about 1.4 GB, 1500 about 2.4 GB (the heap also needs room\n" +
                "#   for garbage: give the server at least twice that). Larger is only slightly faster.\n" +
                "#   Allowed: " + MIN_BATCH_SIZE + ".." + MAX_BATCH_SIZE + ". Default: "
                + DEFAULT_BATCH_SIZE + ".\n" +
                "batch_size=" + DEFAULT_BATCH_SIZE + "\n");

        SECTIONS.put("threads", "\n" +
                "# threads: generation worker threads. \"max\" uses every CPU core the JVM can see\n" +
                "#   (on hosting panels, the plan's CPU limit). Or a number 1.." + MAX_THREADS + ". Default: max.\n" +
                "threads=max\n");

        SECTIONS.put("resume_after_restart", "\n" +
                "# resume_after_restart: when a run was cut short by a server stop or crash (not by /pregen stop),\n" +
                "#   continue it once the server has started again. After 3 restarts in a row without a\n" +
                "#   saved batch it stops trying (/pregen resume still works). Default: true.\n" +
                "resume_after_restart=true\n");

        SECTIONS.put("parallel_steps", "\n" +
                "# parallel_steps: run structure starts/references, caves (carvers) and features on all\n" +
                "#   threads. Minecraft itself runs these steps one chunk at a time; set false if a\n" +
                "#   world-generation mod crashes in Stage 1, 3 or 4 (slower but always safe). Default: true.\n" +
                "parallel_steps=true\n");

        SECTIONS.put("parallel_features", "\n" +
                "# parallel_features: whether features (trees, ores, structure pieces) run on all threads.\n" +
                "#   auto   - yes, except when another mod keeps state in feature placement (BCLib and\n" +
                "#            the mods built on it): then one chunk at a time, so their features land\n" +
                "#            where Minecraft puts them generating chunk by chunk (default)\n" +
                "#   always - on all threads anyway: much faster in such packs, but the world is no longer the\n" +
                "#            one the pack makes by itself: those mods' features land in other places, and\n" +
                "#            some kinds come out far rarer (measured in Prominence II). Not for a world\n" +
                "#            that should look as the pack's own\n" +
                "parallel_features=auto\n");

        SECTIONS.put("release_memory_each_batch", "\n" +
                "# release_memory_each_batch: run a garbage collection after every batch so the finished\n" +
                "#   tile's memory is returned. The server pauses briefly during it (longer with a bigger\n" +
                "#   heap); set false if online players notice the stutter. Default: true.\n" +
                "release_memory_each_batch=true\n");

        SECTIONS.put("skip_existing_chunks", "\n" +
                "# skip_existing_chunks: keep every chunk that already exists, on disk or loaded by the\n" +
                "#   server (player builds, chunks from other generators, older runs), and generate only\n" +
                "#   missing ones. A batch whose chunks all exist is skipped without generating it.\n" +
                "#   false regenerates and overwrites every chunk in the area. Default: true.\n" +
                "skip_existing_chunks=true\n");

        SECTIONS.put("lod_export", "\n" +
                "# lod_export: send every chunk a run saves to the LoD mods that are loaded (Voxy in\n" +
                "#   singleplayer, Distant Horizons), so far terrain shows up without visiting it. They\n" +
                "#   build their LoDs while the run goes on, which makes it slower; false only saves.\n" +
                "#   Default: true.\n" +
                "lod_export=true\n");

        SECTIONS.put("depth", "\n" +
                "# depth: how far a run generates each chunk.\n" +
                "#   full     - all the way: terrain, features, light and mobs, so chunks load at\n" +
                "#              once when players come (default)\n" +
                "#   features - terrain and features (trees, ores, structures); Minecraft adds\n" +
                "#              light and mobs when a chunk is first loaded. Faster.\n" +
                "#   terrain  - terrain and caves only; Minecraft adds features, light and mobs\n" +
                "#              when a chunk is first loaded. The fastest, and the most work left.\n" +
                "#   A run that stops early leaves alone every chunk stored that far or further,\n" +
                "#   whatever skip_existing_chunks says. Runs other mods start (Link) are always full.\n" +
                "depth=full\n");

        SECTIONS.put("terrain_pipeline", "\n" +
                "# terrain_pipeline: how Stage 2 (biomes, noise, surface) runs.\n" +
                "#   auto    - fast fused path for the vanilla noise generator; Minecraft's own\n" +
                "#             per-status path when another mod changes the generator (default)\n" +
                "#   fused   - always the fast path (only if you know your mods are compatible)\n" +
                "#   vanilla - always Minecraft's own path (slower, most compatible)\n" +
                "terrain_pipeline=auto\n");
    }

    /**
     * Always within MIN_BATCH_SIZE..MAX_BATCH_SIZE: either a parsed value that passed the range
     * check or the default.
     */
    final int batchSizeBlocks;
    /**
     * Always within 1..MAX_THREADS: either a validated number or the clamped core count.
     */
    final int threads;
    /** Whether "max" resolved to every core rather than a hand-picked number. */
    final boolean threadsFromCpuCount;
    final boolean resumeAfterRestart;
    final boolean parallelSteps;
    /**
     * True only for "always", compared case-insensitively. "auto" and any unrecognized value both
     * give false.
     */
    final boolean alwaysParallelFeatures;
    final boolean releaseMemoryEachBatch;
    /** On: chunks that already exist are kept and only missing ones are generated. Off: the
        area is generated over, overwriting it. */
    final boolean skipExistingChunks;
    /** On: saved chunks are also sent to the loaded LoD mods (Voxy, Distant Horizons). Off:
        only saved. */
    final boolean lodExport;
    /** Which terrain pipeline fills the noise and surface steps: "auto", or "fused"/"vanilla"
        to force one. */
    final TerrainPipeline terrainPipeline;
    /** How far a run generates each chunk. */
    final Depth depth;
    /** The master switch: off, no run starts or continues, and the link and manager parts wait
        for it. Default on. */
    final boolean ufpOn;
    /** The UFP Link switch. Default off. */
    final boolean linkOn;
    /** The UFP Manager switch. Default off. */
    final boolean managerOn;

    /**
     * Private, so load is the only way to get an instance.
     */
    private PreGenConfig(int batchSizeBlocks, int threads, boolean threadsFromCpuCount,
                         boolean resumeAfterRestart, boolean parallelSteps,
                         boolean alwaysParallelFeatures, boolean releaseMemoryEachBatch,
                         boolean skipExistingChunks, boolean lodExport,
                         TerrainPipeline terrainPipeline, Depth depth,
                         boolean ufpOn, boolean linkOn, boolean managerOn) {
        this.batchSizeBlocks = batchSizeBlocks;
        this.threads = threads;
        this.threadsFromCpuCount = threadsFromCpuCount;
        this.resumeAfterRestart = resumeAfterRestart;
        this.parallelSteps = parallelSteps;
        this.alwaysParallelFeatures = alwaysParallelFeatures;
        this.releaseMemoryEachBatch = releaseMemoryEachBatch;
        this.skipExistingChunks = skipExistingChunks;
        this.lodExport = lodExport;
        this.terrainPipeline = terrainPipeline;
        this.depth = depth;
        this.ufpOn = ufpOn;
        this.linkOn = linkOn;
        this.managerOn = managerOn;
    }

    /** Loads config/ultrafastpregen.conf, creating and/or completing it when it is readable. */
    static PreGenConfig load() {
        // Takes the directory that PreGenMod.init stores and the JVM's processor count, and logs
        // warnings rather than failing.
        return load(PreGenMod.configDirectory, Runtime.getRuntime().availableProcessors(),
                message -> PreGenMod.LOGGER.warn("[PreGen] {}", message));
    }

    /**
     * The directory, core count and warning sink are parameters, so set can call this silently
     * with its own directory.
     */
    static PreGenConfig load(Path configDirectory, int availableProcessors, Consumer<String> warn) {
        Path file = configDirectory.resolve(FILE_NAME);
        Properties props = new Properties();
        try {
            Files.createDirectories(configDirectory);
            for (String legacy : LEGACY_FILE_NAMES) {
                Path legacyPath = configDirectory.resolve(legacy);
                // The existence test is repeated for each legacy name. The first legacy file found
                // is moved into place, and any later one stays where it is. The move replaces
                // nothing because the target is known to be absent.
                if (Files.notExists(file) && Files.exists(legacyPath)) {
                    Files.move(legacyPath, file);
                }
            }
            if (Files.notExists(file)) {
                Files.writeString(file, HEADER, StandardCharsets.UTF_8);
            }
            // A file that was just created holds only the header, so props stays empty and every
            // section is appended below.
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(in);
            }
            // Append only the documented sections whose keys the file lacks.
            StringBuilder missing = new StringBuilder();
            for (Map.Entry<String, String> section : SECTIONS.entrySet()) {
                // Keys are compared exactly, so a key written in another case counts as missing
                // and its section is appended again.
                if (!props.containsKey(section.getKey())) {
                    missing.append(section.getValue());
                }
            }
            if (!missing.isEmpty()) {
                // Appending does not reload props. The appended keys stay absent, so the parsing
                // below uses its built-in defaults, and those equal the values in the appended
                // text.
                Files.writeString(file, missing, StandardCharsets.UTF_8,
                        StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            // Any I/O failure lands here. If it comes after props.load, the values already read
            // still apply; otherwise props is empty and every setting takes its default.
            warn.accept("Could not read or update " + file + "; using defaults (" + e + ")");
        }

        int batch = DEFAULT_BATCH_SIZE;
        // Trimmed because Properties keeps trailing whitespace in a value.
        String batchRaw = props.getProperty("batch_size", Integer.toString(DEFAULT_BATCH_SIZE)).trim();
        try {
            batch = Integer.parseInt(batchRaw);
            if (batch < MIN_BATCH_SIZE || batch > MAX_BATCH_SIZE) {
                warn.accept("batch_size=" + batch + " in " + file + " is outside " + MIN_BATCH_SIZE
                        + ".." + MAX_BATCH_SIZE + "; using " + DEFAULT_BATCH_SIZE);
                // An out-of-range value is replaced, not clamped: 20000 becomes 1000, not 10000.
                batch = DEFAULT_BATCH_SIZE;
            }
        } catch (NumberFormatException e) {
            // batch still holds the default it was initialized with, so only the warning is needed
            // here.
            warn.accept("batch_size='" + batchRaw + "' in " + file + " is not a number; using "
                    + DEFAULT_BATCH_SIZE);
        }

        // Clamps the processor count to 1..MAX_THREADS: 256 processors give 128, and a count of 0
        // gives 1.
        int coreCount = Math.max(1, Math.min(MAX_THREADS, availableProcessors));
        int threads = coreCount;
        boolean threadsFromCpuCount = true;
        String threadsRaw = props.getProperty("threads", "max").trim();
        // "max" matches in any case. When the value is invalid, threadsFromCpuCount stays true,
        // because the fallback is the core count.
        if (!threadsRaw.equalsIgnoreCase("max")) {
            try {
                int parsed = Integer.parseInt(threadsRaw);
                if (parsed >= 1 && parsed <= MAX_THREADS) {
                    threads = parsed;
                    threadsFromCpuCount = false;
                } else {
                    warn.accept("threads=" + parsed + " in " + file + " is outside 1.."
                            + MAX_THREADS + "; using max (" + coreCount + ")");
                }
            } catch (NumberFormatException e) {
                warn.accept("threads='" + threadsRaw + "' in " + file
                        + " is not max or a number; using max (" + coreCount + ")");
            }
        }

        boolean resumeAfterRestart = readBoolean(props, "resume_after_restart", true, file, warn);
        boolean parallelSteps = readBoolean(props, "parallel_steps", true, file, warn);
        // Lowercased so "Always" is accepted; the warning shows the lowercased text.
        String featuresRaw = props.getProperty("parallel_features", "auto").trim()
                .toLowerCase(Locale.ROOT);
        boolean alwaysParallelFeatures = featuresRaw.equals("always");
        if (!alwaysParallelFeatures && !featuresRaw.equals("auto")) {
            warn.accept("parallel_features='" + featuresRaw + "' in " + file
                    + " is not auto or always; using auto");
        }
        boolean releaseMemoryEachBatch =
                readBoolean(props, "release_memory_each_batch", true, file, warn);
        boolean skipExistingChunks =
                readBoolean(props, "skip_existing_chunks", true, file, warn);
        boolean lodExport = readBoolean(props, "lod_export", true, file, warn);
        String pipelineRaw = props.getProperty("terrain_pipeline", "auto").trim()
                .toUpperCase(Locale.ROOT);
        TerrainPipeline terrainPipeline;
        try {
            terrainPipeline = TerrainPipeline.valueOf(pipelineRaw);
        } catch (IllegalArgumentException e) {
            warn.accept("Unknown terrain_pipeline '" + pipelineRaw + "' in " + file + "; using auto");
            terrainPipeline = TerrainPipeline.AUTO;
        }
        // Same rule as terrain_pipeline: case-insensitive constant names, otherwise FULL with a
        // warning.
        String depthRaw = props.getProperty("depth", "full").trim().toUpperCase(Locale.ROOT);
        Depth depth;
        try {
            depth = Depth.valueOf(depthRaw);
        } catch (IllegalArgumentException e) {
            warn.accept("Unknown depth '" + depthRaw + "' in " + file + "; using full");
            depth = Depth.FULL;
        }
        // The defaults match the section text: ufp on, ufplink and ufpmanager off.
        boolean ufpOn = readSwitch(props, "ufp", true, file, warn);
        boolean linkOn = readSwitch(props, "ufplink", false, file, warn);
        boolean managerOn = readSwitch(props, "ufpmanager", false, file, warn);
        return new PreGenConfig(batch, threads, threadsFromCpuCount, resumeAfterRestart,
                parallelSteps, alwaysParallelFeatures, releaseMemoryEachBatch,
                skipExistingChunks, lodExport, terrainPipeline, depth,
                ufpOn, linkOn, managerOn);
    }

    /** Sets one key in the file, creating it if absent. Reloads first so every documented section
        is present, and replaces only the key's lines so comments survive. */
    static void set(Path configDirectory, String key, String value) throws IOException {
        // Called only so the file exists and holds every documented section; the returned config
        // is discarded. If load hit an I/O error, which it swallows, readAllLines below throws
        // from set instead.
        load(configDirectory, 1, message -> {});
        Path file = configDirectory.resolve(FILE_NAME);
        List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
        boolean present = false;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            // Skips blank lines and lines starting with '#' or '!', the two comment markers
            // Properties recognizes.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("!")) {
                continue;
            }
            int end = line.length();
            // The key ends at the first '=', ':', space or tab, the separators Properties accepts.
            // For example, "batch_size : 750" yields the key "batch_size".
            for (char mark : new char[] {'=', ':', ' ', '\t'}) {
                int at = line.indexOf(mark);
                if (at >= 0 && at < end) {
                    end = at;
                }
            }
            if (line.substring(0, end).equals(key)) {
                // Every matching line is replaced, not just the first. The original separator and
                // spacing become "key=value".
                lines.set(i, key + "=" + value);
                present = true;
            }
        }
        if (!present) {
            // Reached only for a key outside the documented sections, because the load above has
            // added all of those. The new line goes at the end of the file.
            lines.add(key + "=" + value);
        }
        // Rewrites the whole file. readAllLines removed the line endings, and write adds the
        // platform separator after each line.
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /** An on/off switch, read with the part's own vocabulary; an unreadable value warns and takes
        the fallback, like the other settings. */
    private static boolean readSwitch(Properties props, String key, boolean fallback,
                                      Path file, Consumer<String> warn) {
        // Passed to Parts.parse untrimmed. A null result means the value is unreadable; the trim
        // is applied only to the text shown in the warning.
        String raw = props.getProperty(key, fallback ? "on" : "off");
        Boolean parsed = Parts.parse(raw);
        if (parsed != null) {
            return parsed;
        }
        warn.accept(key + "='" + raw.trim() + "' in " + file + " is not on or off; using "
                + (fallback ? "on" : "off"));
        return fallback;
    }

    private static boolean readBoolean(Properties props, String key, boolean fallback,
                                       Path file, Consumer<String> warn) {
        // Only "true" and "false" in any case are accepted; values such as "yes" or "1" warn and
        // take the fallback.
        String raw = props.getProperty(key, Boolean.toString(fallback)).trim();
        if (raw.equalsIgnoreCase("true")) {
            return true;
        }
        if (raw.equalsIgnoreCase("false")) {
            return false;
        }
        warn.accept(key + "='" + raw + "' in " + file + " is not true or false; using " + fallback);
        return fallback;
    }
}
