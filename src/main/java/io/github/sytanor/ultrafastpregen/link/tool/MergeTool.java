/*
 * Checks whether a Minecraft world generated elsewhere can be merged into the world of a stopped
 * server, and then copies its chunks, one region file at a time. run resolves both folders into
 * Layouts and picks the Dimensions that have region files. It takes the session.lock files and
 * gathers Findings from level.dat, the Paper/Spigot settings, the mod fingerprints and the free
 * space. It calls merge only when nothing is refused and any differences are allowed by --force.
 * merge gives each source region file to mergeRegion on a fixed thread pool, which then calls
 * mergeEntities and clearPoi and updates per-dimension Counts. The pool threads share the static
 * REJECTIONS counter and the stopping flag; LEVEL_DATA is filled only during the single-threaded
 * checks.
 */
package io.github.sytanor.ultrafastpregen.link.tool;

import io.github.sytanor.ultrafastpregen.link.region.RegionReader;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Merges a world generated elsewhere (for example with {@code /ufplink pregen})
 * into the world of a stopped server.
 *
 * <p>Chunks the target lacks are added with their mobs, chunks the target has
 * only part-generated are replaced by fully generated ones, and every other
 * chunk of the target is kept. The target's points of interest of the merged
 * chunks are removed, so its server rebuilds them as the chunks load.
 */
public final class MergeTool {

    /**
     * Product name shown in the usage text and in the first line run prints.
     */
    private static final String NAME = "Ultra Fast Pregen Link";
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String NETHER = "minecraft:the_nether";
    private static final String END = "minecraft:the_end";
    /**
     * Shortest gap between progress lines: merge wakes every second while it waits, but prints
     * only when more than this much time has passed since the last line.
     */
    private static final long PROGRESS_NANOS = TimeUnit.SECONDS.toNanos(5);
    /** How many rejected chunks are reported by name; after that they are only counted. */
    private static final int LOGGED_REJECTIONS = 10;

    /**
     * The top-level chunk tags mergeRegion asks Nbt.peekFrame for, which checkChunk and isFull
     * then examine without the whole chunk being decoded.
     */
    private static final Set<String> CHUNK_TAGS = Set.of("DataVersion", "xPos", "zPos", "Status");
    /**
     * The tags of an entity chunk that mergeEntities peeks to check its version and position.
     */
    private static final Set<String> ENTITY_TAGS = Set.of("DataVersion", "Position");

    /**
     * The structure seed keys of {@code spigot.yml} with the values that match
     * Minecraft's own structure placement.
     */
    private static final Map<String, String> SPIGOT_SEEDS = new LinkedHashMap<>();

    static {
        // checkServerSettings compares a spigot.yml value only when it is a String, after
        // stripping it, with the text stored here; the LinkedHashMap keeps the report in this
        // order.
        SPIGOT_SEEDS.put("seed-village", "10387312");
        SPIGOT_SEEDS.put("seed-desert", "14357617");
        SPIGOT_SEEDS.put("seed-igloo", "14357618");
        SPIGOT_SEEDS.put("seed-jungle", "14357619");
        SPIGOT_SEEDS.put("seed-swamp", "14357620");
        SPIGOT_SEEDS.put("seed-monument", "10387313");
        SPIGOT_SEEDS.put("seed-shipwreck", "165745295");
        SPIGOT_SEEDS.put("seed-ocean", "14357621");
        SPIGOT_SEEDS.put("seed-outpost", "165745296");
        SPIGOT_SEEDS.put("seed-endcity", "10387313");
        SPIGOT_SEEDS.put("seed-nether", "30084232");
        SPIGOT_SEEDS.put("seed-mansion", "10387319");
        SPIGOT_SEEDS.put("seed-fossil", "14357921");
        SPIGOT_SEEDS.put("seed-portal", "34222645");
        SPIGOT_SEEDS.put("seed-ancientcity", "20083232");
        SPIGOT_SEEDS.put("seed-trailruins", "83469867");
        SPIGOT_SEEDS.put("seed-trialchambers", "94251327");
        SPIGOT_SEEDS.put("seed-buriedtreasure", "10387320");
        SPIGOT_SEEDS.put("seed-mineshaft", "default");
        SPIGOT_SEEDS.put("seed-stronghold", "default");
    }

    /** Thrown for command line mistakes; the caller prints the usage. */
    private static final class UsageException extends Exception {

        /**
         * exitCode prints this message, a blank line and the usage text, and returns exit code 2.
         */
        UsageException(String message) {
            super(message);
        }
    }

    /**
     * Where a world's dimensions are stored: vanilla keeps them in the world
     * folder ({@code DIM-1}, {@code DIM1}) or under {@code dimensions/<namespace>/<id>/},
     * Paper/Spigot keeps the other dimensions in sibling folders such as
     * {@code world_nether} and {@code world_the_end}.
     */
    private record Layout(Path world, Path server, boolean bukkit) {

        /**
         * True when even the overworld is stored under dimensions/minecraft/overworld; root and
         * storage then use the named folders instead of the world folder, DIM-1 and DIM1.
         */
        boolean allInDimensions() {
            return Files.isDirectory(world.resolve("dimensions").resolve("minecraft").resolve("overworld"));
        }

        /** The world folder a dimension belongs to. */
        Path root(String id) {
            // Vanilla layouts, and the overworld in every layout, keep the dimension in the main
            // world folder itself.
            if (!bukkit || id.equals(OVERWORLD)) {
                return world;
            }
            // For a world folder named world: the nether maps to world_nether, the end to
            // world_the_end, and a custom id such as mymod:sky to world_mymod_sky.
            String suffix = switch (id) {
                case NETHER -> "nether";
                case END -> "the_end";
                default -> id.replace(':', '_');
            };
            Path own = world.resolveSibling(world.getFileName() + "_" + suffix);
            // a world storing everything under dimensions/ uses the main world
            // folder unless the dimension has its own sibling folder
            return allInDimensions() && !Files.isDirectory(own) ? world : own;
        }

        /** The folder holding a dimension's {@code region}, {@code entities} and {@code poi}. */
        Path storage(String id) {
            // Ids that reach this method always contain a colon, because dimensionId and
            // dimensions() build them that way. For example, mymod:a/b resolves to
            // root/dimensions/mymod/a/b.
            Path root = root(id);
            int colon = id.indexOf(':');
            Path named = root.resolve("dimensions").resolve(id.substring(0, colon)).resolve(id.substring(colon + 1));
            if (allInDimensions()) {
                return named;
            }
            // Older layout: the overworld keeps region, entities and poi directly in its root, the
            // nether in DIM-1 and the end in DIM1; Bukkit sibling folders use the same subfolder
            // names.
            return switch (id) {
                case OVERWORLD -> root;
                case NETHER -> root.resolve("DIM-1");
                case END -> root.resolve("DIM1");
                default -> named;
            };
        }

        /**
         * Used only for the two header lines run prints, so the user can check which folders were
         * resolved and which layout was detected.
         */
        String describe() {
            return world + (bukkit ? " (Paper/Spigot layout" : " (vanilla layout")
                    + (server != null ? ", server folder " + server + ")" : ")");
        }
    }

    /**
     * source and target are storage folders (the ones holding region, entities and poi);
     * targetRoot is the world folder whose session.lock and level.dat apply; regions is the sorted
     * list of source region files.
     */
    private record Dimension(String id, Path source, Path target, Path targetRoot, List<Path> regions) {

    }

    /**
     * One unit of pool work: a single source region file of one dimension.
     */
    private record Job(Dimension dimension, Path region) {

    }

    /**
     * Per-dimension totals. Several pool threads update them at once, so every field is atomic.
     */
    private static final class Counts {

        /**
         * Region files finished by a job, including failed ones; jobs that return early because
         * the run is stopping are not counted.
         */
        final AtomicLong regions = new AtomicLong();
        /** Chunks from the generated world the target did not have. */
        final AtomicLong added = new AtomicLong();
        /** Chunks the target had only part-generated, replaced by a full one. */
        final AtomicLong replaced = new AtomicLong();
        /** Chunks of the generated world the target already had and keeps. */
        final AtomicLong kept = new AtomicLong();
        /** Chunks of the generated world that failed the checks and were not copied. */
        final AtomicLong rejected = new AtomicLong();
        /** Chunks copied without being read. */
        final AtomicLong unverified = new AtomicLong();
        /**
         * Chunks whose mob data was written into the target's entities files.
         */
        final AtomicLong entities = new AtomicLong();
        /**
         * Point-of-interest chunk entries removed, or that would be removed in check mode.
         */
        final AtomicLong poi = new AtomicLong();
        /**
         * Region files whose job threw; mergeRegion leaves the target file as it was.
         */
        final AtomicLong failed = new AtomicLong();
    }

    /** Problems found before the first byte is written. */
    private static final class Findings {

        /** Problems that stop the merge; {@code --force} does not allow these. */
        final Set<String> refused = new LinkedHashSet<>();
        /** The worlds differ in generation settings, datapacks, mods or server settings; {@code --force} allows them. */
        final Set<String> differences = new LinkedHashSet<>();
        /** Shown, but do not stop the merge. */
        final Set<String> warnings = new LinkedHashSet<>();
        /** Information, such as why a dimension is skipped. */
        final Set<String> notes = new LinkedHashSet<>();
    }

    /**
     * Shared by all dimensions and threads, so only the first LOGGED_REJECTIONS rejections of the
     * whole run are printed.
     */
    private static final AtomicLong REJECTIONS = new AtomicLong();
    /**
     * Set by the shutdown hook in merge. It is volatile so that pool threads see it when they
     * start their next job.
     */
    private static volatile boolean stopping;
    /**
     * level.dat contents keyed by world folder. A null value records a missing file, so it is not
     * looked up again. The map is not synchronized; it is filled only by checkLevels, before the
     * pool starts.
     */
    private static final Map<Path, Map<String, Object>> LEVEL_DATA = new LinkedHashMap<>();

    private MergeTool() {

    }

    /**
     * Ends the JVM with the code exitCode returns.
     */
    public static void main(String[] args) {
        System.exit(exitCode(args));
    }

    /** Runs the tool and returns its exit code, as main does, without ending the JVM. */
    static int exitCode(String[] args) {
        // Exit codes: 0 for success or help, 1 for a refusal, failure or interrupted run, 2 for a
        // command line mistake.
        int code;
        try {
            code = run(args);
        } catch (UsageException usage) {
            System.err.println(usage.getMessage());
            System.err.println();
            System.err.println(usage());
            code = 2;
        } catch (IOException | RuntimeException failure) {
            System.err.println("Failed: " + failure);
            code = 1;
        }
        return code;
    }

    private static String version() {
        // Read from the jar manifest's Implementation-Version. It is null when the classes run
        // outside such a jar, and "dev" is shown then.
        String version = MergeTool.class.getPackage().getImplementationVersion();
        return version != null ? version : "dev";
    }

    private static String usage() {
        return String.join(System.lineSeparator(),
                NAME + " " + version() + ": merge tool",
                "",
                "  java -jar <this jar> merge <generated world> <target> [options]",
                "  java -jar <this jar> check <generated world> <target> [options]",
                "",
                "Adds the chunks of a world generated elsewhere (for example with /ufplink pregen on a Fabric server)",
                "to the world of a stopped server: Paper, Spigot, Purpur, vanilla, Fabric or NeoForge.",
                "  <generated world>  the generated world's folder (the one with level.dat), or its server folder",
                "  <target>           the target server's folder (with server.properties), or its world folder",
                "Chunks the target lacks are added with their mobs, part-generated chunks of the target are replaced",
                "by fully generated ones, and every other chunk stays as it is. 'check' reports what 'merge' would do",
                "without writing anything.",
                "",
                "Options:",
                "  --dimension <id>  only this dimension: overworld, the_nether, the_end or a full id (repeatable)",
                "  --force           merge although generation settings, datapacks, Paper/Spigot settings differ,",
                "                    or the free space looks too small",
                "  --threads <n>     region files merged at once (default " + defaultThreads() + ")");
    }

    private static int defaultThreads() {
        // Half the processors, limited to the range 1 to 4: 1 core gives max(1, 0) = 1, 6 cores
        // give 3, and 16 cores give 4.
        return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
    }

    private static int run(String[] args) throws UsageException, IOException {
        // With no arguments, the usage is printed as an error (exit 2); an explicit help request
        // returns 0.
        if (args.length == 0 || args[0].equals("help") || args[0].equals("--help") || args[0].equals("-h")) {
            System.out.println(usage());
            return args.length == 0 ? 2 : 0;
        }
        // The command must come first; --dry-run later turns merge into check as well.
        boolean dryRun = switch (args[0]) {
            case "merge" -> false;
            case "check" -> true;
            default -> throw new UsageException("Unknown command: " + args[0]);
        };
        List<String> paths = new ArrayList<>();
        Set<String> only = new LinkedHashSet<>();
        boolean force = false;
        int threads = defaultThreads();
        // Options and the two paths may come in any order after the command.
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                case "--force" -> force = true;
                case "--dry-run" -> dryRun = true;
                case "--dimension" -> {
                    // ++i consumes the option's value, so the value is not read as a path in the
                    // next round.
                    if (++i >= args.length) {
                        throw new UsageException("--dimension needs a dimension");
                    }
                    // dimensionId normalizes aliases, so "nether" and "minecraft:the_nether"
                    // collapse to one entry in the set.
                    only.add(dimensionId(args[i]));
                }
                case "--threads" -> {
                    if (++i >= args.length) {
                        throw new UsageException("--threads needs a number");
                    }
                    try {
                        threads = Integer.parseInt(args[i]);
                    } catch (NumberFormatException bad) {
                        throw new UsageException("--threads needs a number, not " + args[i]);
                    }
                    if (threads < 1 || threads > 64) {
                        throw new UsageException("--threads must be 1 to 64");
                    }
                }
                default -> {
                    // Any other argument is a folder; after the loop, exactly two must have been
                    // given.
                    if (arg.startsWith("--")) {
                        throw new UsageException("Unknown option: " + arg);
                    }
                    paths.add(arg);
                }
            }
        }
        if (paths.size() != 2) {
            throw new UsageException("Give the generated world and the target.");
        }

        System.out.println(NAME + " " + version() + " merge tool" + (dryRun ? " (check: nothing is written)" : ""));
        Layout source = layout(Path.of(paths.get(0)), "generated world");
        Layout target = layout(Path.of(paths.get(1)), "target");
        System.out.println("Generated world: " + source.describe());
        System.out.println("Target:          " + target.describe());
        // isSameFile follows links and compares the actual folders, so two spellings of one world
        // are caught before anything is locked.
        if (Files.isSameFile(source.world(), target.world())) {
            System.out.println("Refused: the generated world and the target are the same world.");
            return 1;
        }

        Findings findings = new Findings();
        List<Dimension> dimensions = dimensions(source, target, only, findings);
        // The locks stay held through the checks and the whole merge. They are released in the
        // finally block even when a check or the merge throws.
        List<FileLock> locks = new ArrayList<>();
        try {
            // Bukkit sibling folders such as world_nether have their own session.lock, so every
            // target world folder a dimension uses is locked; the set removes duplicates.
            Set<Path> targetRoots = new LinkedHashSet<>();
            targetRoots.add(target.world());
            for (Dimension dimension : dimensions) {
                targetRoots.add(dimension.targetRoot());
            }
            for (Path root : targetRoots) {
                if (!lock(root, locks)) {
                    String line = root + " is open in a running server (its session.lock is held).";
                    // In check mode a held target lock only warns, because nothing is merged yet;
                    // for a merge it refuses.
                    if (dryRun) {
                        findings.warnings.add(line + " The counts may change before the merge; stop the server"
                                + " before merging.");
                    } else {
                        findings.refused.add(line + " Stop the server first.");
                    }
                }
            }
            Set<Path> sourceRoots = new LinkedHashSet<>();
            sourceRoots.add(source.world());
            for (Dimension dimension : dimensions) {
                sourceRoots.add(source.root(dimension.id()));
            }
            // Unlike the target case, a locked source is refused in check mode too.
            for (Path root : sourceRoots) {
                // a running server could be saving chunks of the generated world while they are read
                if (!lock(root, locks)) {
                    findings.refused.add("The generated world " + root
                            + " is open in a running server (its session.lock is held): chunks it is saving could be"
                            + " read half-written. Stop that server first.");
                }
            }

            // checkLevels has to run before merge, because the target data version it returns is
            // the limit every chunk is checked against.
            int targetDataVersion = checkLevels(source, target, dimensions, findings);
            checkServerSettings(target, dimensions, findings);
            checkFingerprints(source, target, findings);

            // The space estimate applies only to a real merge; check mode skips it.
            if (!dryRun) {
                checkSpace(dimensions, threads, target, findings, force);
            }

            // All findings are printed before deciding, so the user sees every problem at once
            // rather than only the first.
            for (String line : findings.notes) {
                System.out.println("Note: " + line);
            }
            for (String line : findings.warnings) {
                System.out.println("Warning: " + line);
            }
            for (String line : findings.differences) {
                System.out.println((force ? "Differs (allowed by --force): " : "Differs: ") + line);
            }
            for (String line : findings.refused) {
                System.out.println("Refused: " + line);
            }
            // Refusals stop the merge even with --force; --force lifts only the differences below.
            if (!findings.refused.isEmpty()) {
                System.out.println(dryRun ? "A merge would be refused." : "Nothing was merged.");
                return 1;
            }
            if (!findings.differences.isEmpty() && !force) {
                System.out.println((dryRun ? "A merge would be refused without --force." : "Nothing was merged.")
                        + " Add --force only if the generated world was generated exactly like the target would"
                        + " generate it; otherwise its chunks will not join the ones the target's server"
                        + " generates next to them.");
                return 1;
            }
            // Reaching this point with no dimensions still counts as a failure (exit 1), since
            // nothing would happen.
            if (dimensions.isEmpty()) {
                System.out.println("Nothing to merge: the two worlds have no dimension with chunks in common.");
                return 1;
            }
            return merge(dimensions, targetDataVersion, dryRun, threads);
        } finally {
            // Closing the channel releases its lock. A failure to close is ignored, so the other
            // locks are still released.
            for (FileLock lock : locks) {
                try {
                    lock.channel().close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Accepts overworld/nether/end aliases as well as full ids. */
    private static String dimensionId(String name) {
        // Examples: "nether" becomes minecraft:nether and then NETHER, "the_end" becomes
        // minecraft:the_end, and "mymod:sky" stays as it is.
        String id = name.contains(":") ? name : "minecraft:" + name;
        return switch (id) {
            case "minecraft:nether" -> NETHER;
            case "minecraft:end" -> END;
            default -> id;
        };
    }

    /** Resolves a folder given by the user, a world folder or a server folder, into its world and server folders. */
    private static Layout layout(Path given, String what) throws IOException {
        // The path is made absolute and normalized, so resolveSibling and getParent work on a path
        // given as "." or a relative one.
        Path folder = given.toAbsolutePath().normalize();
        if (!Files.isDirectory(folder)) {
            throw new IOException("The " + what + " " + folder + " is not a folder.");
        }
        // A folder with level.dat is a world folder. Its parent counts as the server folder only
        // when that parent holds server.properties.
        if (Files.isRegularFile(folder.resolve("level.dat"))) {
            Path world = folder;
            Path parent = folder.getParent();
            Path server = parent != null && Files.isRegularFile(parent.resolve("server.properties"))
                    ? parent : null;
            return new Layout(world, server, isBukkit(server, world));
        }
        // A folder with server.properties is a server folder, and the world is the level-name
        // property resolved inside it.
        if (Files.isRegularFile(folder.resolve("server.properties"))) {
            Path server = folder;
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(folder.resolve("server.properties"), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (MalformedInputException latin1) {
                try (Reader reader = Files.newBufferedReader(folder.resolve("server.properties"),
                        StandardCharsets.ISO_8859_1)) {
                    properties.load(reader);
                }
            }
            // A missing or blank level-name falls back to "world".
            String levelName = properties.getProperty("level-name", "world").strip();
            Path world = folder.resolve(levelName.isEmpty() ? "world" : levelName).normalize();
            if (!Files.isRegularFile(world.resolve("level.dat"))) {
                throw new IOException("The " + what + "'s world " + world + " has no level.dat. Start that server once"
                        + " so it creates its world, stop it, and run this again.");
            }
            return new Layout(world, server, isBukkit(server, world));
        }
        throw new IOException("The " + what + " " + folder + " has neither level.dat (a world folder)"
                + " nor server.properties (a server folder).");
    }

    private static boolean isBukkit(Path server, Path world) {
        // && binds tighter than ||, so the sibling-folder tests apply even when no server folder
        // was found: a world with world_nether or world_the_end next to it counts as Bukkit
        // layout.
        return server != null && (Files.isRegularFile(server.resolve("bukkit.yml"))
                || Files.isRegularFile(server.resolve("spigot.yml")))
                || Files.isDirectory(world.resolveSibling(world.getFileName() + "_nether"))
                || Files.isDirectory(world.resolveSibling(world.getFileName() + "_the_end"));
    }

    /** The dimensions of the generated world with region files that also exist in the target, in a stable order. */
    private static List<Dimension> dimensions(Layout source, Layout target, Set<String> only, Findings findings)
            throws IOException {
        // The three vanilla dimensions come first in a fixed order, and custom ones follow in
        // sorted path order.
        Map<String, Path> found = new LinkedHashMap<>();
        for (String id : List.of(OVERWORLD, NETHER, END)) {
            found.put(id, source.storage(id));
        }
        // custom datapack dimensions; the tool's own ufplink dimensions are skipped
        Path custom = source.world().resolve("dimensions");
        // A Bukkit world that does not keep everything under dimensions/ is not scanned for custom
        // dimensions.
        if (!source.bukkit() || source.allInDimensions()) {
            if (Files.isDirectory(custom)) {
                List<Path> regionFolders;
                // A depth of 6 covers dimensions/<namespace>/<path parts>/region for ids with a
                // few path parts.
                try (Stream<Path> walk = Files.walk(custom, 6)) {
                    regionFolders = walk.filter(path -> path.getFileName().toString().equals("region")
                            && Files.isDirectory(path)).sorted().toList();
                }
                for (Path regionFolder : regionFolders) {
                    // Example: dimensions/mymod/sky/region gives relative mymod/sky and id
                    // mymod:sky. dimensions/minecraft/overworld/region replaces the vanilla
                    // overworld entry, and the LinkedHashMap keeps its first position.
                    Path relative = custom.relativize(regionFolder.getParent());
                    // A region folder directly under dimensions/<namespace> has no id path, so it
                    // is skipped.
                    if (relative.getNameCount() < 2) {
                        continue;
                    }
                    String namespace = relative.getName(0).toString();
                    if (namespace.equals("ufplink") || relative.getName(1).toString().startsWith("ufplink_pregen_")) {
                        continue;
                    }
                    found.put(namespace + ":" + relative.subpath(1, relative.getNameCount())
                            .toString().replace('\\', '/'), regionFolder.getParent());
                }
            }
        }
        // An unknown --dimension is only a note; if nothing else matches, run later reports that
        // there is nothing to merge.
        for (String id : only) {
            if (!found.containsKey(id)) {
                findings.notes.add(id + " (--dimension) is not in the generated world.");
            }
        }
        List<Dimension> dimensions = new ArrayList<>();
        for (Map.Entry<String, Path> entry : found.entrySet()) {
            String id = entry.getKey();
            if (!only.isEmpty() && !only.contains(id)) {
                continue;
            }
            // A dimension with no region files in the generated world is skipped silently.
            List<Path> regions = regionFiles(entry.getValue().resolve("region"));
            if (regions.isEmpty()) {
                continue;
            }
            Path targetRoot = target.root(id);
            Path targetStorage = target.storage(id);
            // In Bukkit layout the dimension's own world folder is enough. For vanilla, the
            // overworld needs only the world folder, and other dimensions need their storage
            // folder.
            boolean exists = Files.isDirectory(targetRoot)
                    && (target.bukkit() || id.equals(OVERWORLD) || Files.isDirectory(targetStorage));
            if (!exists) {
                findings.notes.add(id + " is not in the target yet (no " + (target.bukkit() ? targetRoot : targetStorage)
                        + "); skipped. Start the target's server once so it creates it, stop it, and merge again.");
                continue;
            }
            dimensions.add(new Dimension(id, entry.getValue(), targetStorage, targetRoot, regions));
        }
        return dimensions;
    }

    /**
     * Missing folder gives an empty list. Files are kept only when RegionReader.regionOf
     * recognizes the name, and sorting gives a stable job order.
     */
    private static List<Path> regionFiles(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> RegionReader.regionOf(file) != null && Files.isRegularFile(file))
                    .sorted().toList();
        }
    }

    /** Takes the world folder's {@code session.lock}; false when a running server holds it. */
    private static boolean lock(Path root, List<FileLock> locks) throws IOException {
        // The lock file is created when missing, so a world that was never run can still be
        // locked.
        FileChannel channel;
        try {
            channel = FileChannel.open(root.resolve("session.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        } catch (IOException failure) {
            throw new IOException("Cannot open " + root.resolve("session.lock") + " (" + failure.getMessage()
                    + "): run this as the user the server runs as.", failure);
        }
        FileLock lock;
        try {
            // tryLock returns null when another process holds the lock. An
            // OverlappingFileLockException (this JVM already holds it) or an I/O error is treated
            // the same way: the channel is closed and false is returned.
            lock = channel.tryLock();
        } catch (IOException | OverlappingFileLockException failure) {
            lock = null;
        }
        if (lock == null) {
            channel.close();
            return false;
        }
        // Only acquired locks are added to the caller's list, which releases them at the end of
        // run.
        locks.add(lock);
        return true;
    }

    /**
     * The Data compound of the gzipped level.dat, or null when the folder has none. The result is
     * cached per folder, including the null.
     */
    private static Map<String, Object> levelData(Path root) throws IOException {
        if (LEVEL_DATA.containsKey(root)) {
            return LEVEL_DATA.get(root);
        }
        Path file = root.resolve("level.dat");
        Map<String, Object> data = Files.isRegularFile(file)
                ? Nbt.compound(Nbt.readGzipFile(file), "Data") : null;
        LEVEL_DATA.put(root, data);
        return data;
    }

    /**
     * Builds text for messages. A level.dat without Version.Name or DataVersion gives "? (data
     * version -1)".
     */
    private static String versionName(Map<String, Object> data) {
        String name = Nbt.string(Nbt.compound(data, "Version"), "Name");
        return (name != null ? name : "?") + " (data version " + Nbt.number(data, "DataVersion", -1) + ")";
    }

    /**
     * Compares the Minecraft versions, seeds, generator settings and datapacks of
     * the two worlds. Returns the target's data version, or -1 when a level.dat
     * could not be read.
     */
    private static int checkLevels(Layout source, Layout target, List<Dimension> dimensions, Findings findings)
            throws IOException {
        // The main world folders' level.dat files are required. The other folders' files are
        // optional and fall back to these.
        Map<String, Object> sourceWorld = levelData(source.world());
        Map<String, Object> targetWorld = levelData(target.world());
        if (sourceWorld == null || targetWorld == null) {
            findings.refused.add("A level.dat could not be read.");
            return -1;
        }
        // Values of 0 or less (including the -1 default) are refused below. Because -1 is also
        // returned when a level.dat is missing, merge never starts with an unusable version.
        int targetDataVersion = (int) Nbt.number(targetWorld, "DataVersion", -1);
        if (targetDataVersion <= 0) {
            findings.refused.add("The target's level.dat names no Minecraft version.");
        }
        for (Dimension dimension : dimensions) {
            // Bukkit sibling folders can have their own level.dat; when they have none, the main
            // world's data is used.
            Map<String, Object> sourceData = orElse(levelData(source.root(dimension.id())), sourceWorld);
            Map<String, Object> targetData = orElse(levelData(dimension.targetRoot()), targetWorld);
            long sourceVersion = Nbt.number(sourceData, "DataVersion", -1);
            long targetVersion = Nbt.number(targetData, "DataVersion", -1);
            // A newer generated world is refused. An older one only differs, since its chunks can
            // be upgraded but may not match.
            if (sourceVersion > targetVersion) {
                findings.refused.add("The generated world is from a newer Minecraft, " + versionName(sourceData)
                        + ", than the target, " + versionName(targetData)
                        + ": the target's server cannot read its chunks.");
            } else if (sourceVersion < targetVersion) {
                findings.differences.add("The generated world is from an older Minecraft, " + versionName(sourceData)
                        + ", than the target, " + versionName(targetData)
                        + ": its chunks would be upgraded, and generation changes between versions.");
            }
            Map<String, Object> sourceSettings = worldGenSettings(sourceData, dimension.source(),
                    source.root(dimension.id()), source.world());
            Map<String, Object> targetSettings = worldGenSettings(targetData, dimension.target(),
                    dimension.targetRoot(), target.world());
            // Long.MIN_VALUE marks a missing seed; if either seed is missing, the dimension is
            // refused rather than assumed to match.
            long sourceSeed = Nbt.number(sourceSettings, "seed", Long.MIN_VALUE);
            long targetSeed = Nbt.number(targetSettings, "seed", Long.MIN_VALUE);
            if (sourceSeed != Long.MIN_VALUE && targetSeed != Long.MIN_VALUE) {
                if (sourceSeed != targetSeed) {
                    findings.refused.add(dimension.id() + ": the seed differs: the generated world has " + sourceSeed
                            + ", the target " + targetSeed + (dimension.targetRoot().equals(target.world())
                            ? "." : " (in " + dimension.targetRoot().resolve("level.dat") + ")."));
                }
            } else {
                findings.refused.add("The seed of " + dimension.id() + " could not be read from a level.dat.");
            }
            // Each side's generator for this dimension is found under dimensions/<id> in the
            // settings. If either side lacks it, only a note is added.
            Object sourceStem = Nbt.compound(Nbt.compound(sourceSettings, "dimensions"), dimension.id());
            Object targetStem = Nbt.compound(Nbt.compound(targetSettings, "dimensions"), dimension.id());
            if (sourceStem != null && targetStem != null) {
                if (!Nbt.same(sourceStem, targetStem)) {
                    findings.differences.add(dimension.id()
                            + ": the generator settings in level.dat differ (world type, preset or dimension type).");
                }
            } else {
                findings.notes.add(dimension.id() + ": a level.dat does not describe its generator, so it was not compared.");
            }
        }
        // Datapacks are compared once, from the main worlds' level.dat files.
        Set<String> sourcePacks = datapacks(sourceWorld);
        Set<String> targetPacks = datapacks(targetWorld);
        if (!sourcePacks.equals(targetPacks)) {
            // Sorted copies of the one-sided sets make the difference message readable and stable.
            Set<String> onlySource = new TreeSet<>(sourcePacks);
            onlySource.removeAll(targetPacks);
            Set<String> onlyTarget = new TreeSet<>(targetPacks);
            onlyTarget.removeAll(sourcePacks);
            findings.differences.add("Datapacks differ:"
                    + (onlySource.isEmpty() ? "" : " only in the generated world " + onlySource + ";")
                    + (onlyTarget.isEmpty() ? "" : " only in the target " + onlyTarget + ";")
                    + " datapacks can change generation.");
        }
        return targetDataVersion;
    }

    /**
     * The world generation settings: from level.dat, or else from
     * {@code data/minecraft/world_gen_settings.dat} in the first folder that has it.
     */
    private static Map<String, Object> worldGenSettings(Map<String, Object> levelData, Path... folders)
            throws IOException {
        // Settings stored in level.dat win. Otherwise the folders are tried in the order the
        // caller passes them (dimension storage, its world folder, the main world), and the first
        // file found is used.
        Map<String, Object> settings = Nbt.compound(levelData, "WorldGenSettings");
        if (settings != null) {
            return settings;
        }
        for (Path folder : folders) {
            Path file = folder.resolve("data").resolve("minecraft").resolve("world_gen_settings.dat");
            if (Files.isRegularFile(file)) {
                return Nbt.compound(Nbt.readGzipFile(file), "data");
            }
        }
        return null;
    }

    private static Map<String, Object> orElse(Map<String, Object> value, Map<String, Object> fallback) {
        return value != null ? value : fallback;
    }

    private static Set<String> datapacks(Map<String, Object> data) {
        Set<String> packs = new TreeSet<>();
        // Only the DataPacks.Enabled list is read; a missing compound or a value that is not a
        // list gives an empty set.
        Object enabled = Nbt.compound(data, "DataPacks") == null ? null
                : Nbt.compound(data, "DataPacks").get("Enabled");
        if (!(enabled instanceof List<?> list)) {
            return packs;
        }
        for (Object pack : list) {
            // Entries that are not Strings are ignored.
            if (!(pack instanceof String id)) {
                continue;
            }
            // the packs added by the mod loader or server platform are not compared
            boolean platform = id.equals("fabric") || id.startsWith("fabric-") || id.startsWith("fabric:")
                    || id.equals("paper") || id.equals("bukkit") || id.equals("file/bukkit")
                    || id.equals("neoforge") || id.equals("forge") || id.equals("mod_resources")
                    || id.startsWith("mod:");
            if (!platform) {
                packs.add(id);
            }
        }
        return packs;
    }

    /**
     * Checks the target's Paper and Spigot settings that change generation:
     * spigot.yml's structure seeds, a bukkit.yml generator plugin and Paper's
     * feature seeds and flat bedrock.
     */
    private static void checkServerSettings(Layout target, List<Dimension> dimensions, Findings findings)
            throws IOException {
        // Without a server folder there is nothing to read. The warning is given only for Bukkit
        // layouts, where these files would matter.
        if (target.server() == null) {
            if (target.bukkit()) {
                findings.warnings.add("No server folder next to the target world, so spigot.yml, bukkit.yml and"
                        + " Paper's world settings were not checked. Give the server folder as the target to"
                        + " check them.");
            }
            return;
        }
        // The three server-wide files are read once and reused for every dimension.
        Map<String, Object> spigot = Yaml.read(target.server().resolve("spigot.yml"));
        Map<String, Object> bukkit = Yaml.read(target.server().resolve("bukkit.yml"));
        Map<String, Object> paperDefaults = Yaml.read(target.server().resolve("config")
                .resolve("paper-world-defaults.yml"));
        for (Dimension dimension : dimensions) {
            // The world folder's name is the key under world-settings in spigot.yml and under
            // worlds in bukkit.yml.
            String world = dimension.targetRoot().getFileName().toString();
            List<String> seeds = new ArrayList<>();
            for (Map.Entry<String, String> seed : SPIGOT_SEEDS.entrySet()) {
                // A per-world setting takes precedence over the default section.
                Object value = Yaml.get(spigot, "world-settings", world, seed.getKey());
                if (value == null) {
                    value = Yaml.get(spigot, "world-settings", "default", seed.getKey());
                }
                if (value instanceof String text && !text.strip().equals(seed.getValue())) {
                    seeds.add(seed.getKey() + ": " + text);
                }
            }
            if (!seeds.isEmpty()) {
                findings.differences.add(world + ": spigot.yml sets structure seeds Minecraft does not use ("
                        + String.join(", ", seeds) + "): the target places those structures elsewhere.");
            }
            // Any non-blank generator means a plugin generates the world, which counts as a
            // difference.
            Object generator = Yaml.get(bukkit, "worlds", world, "generator");
            if (generator instanceof String text && !text.isBlank()) {
                findings.differences.add(world + ": bukkit.yml gives it the generator " + text
                        + " (a plugin), not Minecraft's.");
            }
            // A paper-world.yml in the dimension's storage folder takes precedence over one in its
            // world folder.
            Path inDimension = dimension.target().resolve("paper-world.yml");
            Map<String, Object> paperWorld = Yaml.read(Files.isRegularFile(inDimension) ? inDimension
                    : dimension.targetRoot().resolve("paper-world.yml"));
            // The per-world value wins over paper-world-defaults.yml. Only a String "true" (in any
            // case) is reported.
            Object random = paperValue(paperWorld, paperDefaults, "feature-seeds", "generate-random-seeds-for-all");
            if (random instanceof String randomText && randomText.strip().equalsIgnoreCase("true")) {
                findings.differences.add(world + ": Paper's feature-seeds.generate-random-seeds-for-all is true:"
                        + " ores, trees and other features are placed with other seeds.");
            }
            // Every other key under feature-seeds, in either file, is treated as a custom seed;
            // the TreeSet lists them sorted and without duplicates.
            Set<String> custom = new TreeSet<>();
            for (Map<String, Object> config : List.of(paperDefaults, paperWorld)) {
                if (Yaml.get(config, "feature-seeds") instanceof Map<?, ?> seedsSection) {
                    for (Object key : seedsSection.keySet()) {
                        if (!key.equals("generate-random-seeds-for-all")) {
                            custom.add(key.toString());
                        }
                    }
                }
            }
            if (!custom.isEmpty()) {
                findings.differences.add(world + ": Paper's feature-seeds sets seeds for " + custom
                        + ": those features are placed differently.");
            }
            // Flat bedrock is only a warning, since the merged chunks keep their own bedrock.
            Object flat = paperValue(paperWorld, paperDefaults, "environment", "generate-flat-bedrock");
            if (flat instanceof String flatText && flatText.strip().equalsIgnoreCase("true")) {
                findings.warnings.add(world + ": Paper generates flat bedrock there; the merged chunks have"
                        + " Minecraft's uneven bedrock.");
            }
        }
    }

    /**
     * Looks the path up in the world's file first and falls back to the defaults.
     */
    private static Object paperValue(Map<String, Object> world, Map<String, Object> defaults, String... keys) {
        Object value = Yaml.get(world, keys);
        return value != null ? value : Yaml.get(defaults, keys);
    }

    /**
     * Compares the two worlds' mod sets, read from their
     * {@code ufplink-fingerprint.json}: a mod that changes generation makes the
     * merged chunks differ from the ones the target generates next to them.
     */
    private static void checkFingerprints(Layout source, Layout target, Findings findings) {
        // Both fingerprints are read before the null checks, so a read failure on either side is
        // reported as a warning.
        Map<String, Object> sourcePrint = fingerprint(source.world(), findings);
        Map<String, Object> targetPrint = fingerprint(target.world(), findings);
        // Without a source fingerprint, nothing is compared, even when the target has one.
        if (sourcePrint == null) {
            findings.notes.add("The generated world has no ufplink-fingerprint.json (it was generated"
                    + " without Ultra Fast Pregen Link), so its mods were not checked: merge only worlds"
                    + " generated without mods that change generation.");
            return;
        }
        // A mods value that is not an object counts as no mods.
        Map<String, Object> sourceMods = sourcePrint.get("mods") instanceof Map<?, ?> sourceModsMap
                ? (Map<String, Object>) sourceModsMap : Map.of();
        // A target without a fingerprint gives only a warning listing the generated world's mods,
        // sorted by id.
        if (targetPrint == null) {
            if (!sourceMods.isEmpty()) {
                List<String> modList = new ArrayList<>();
                new TreeMap<>(sourceMods).forEach((modId, version) -> modList.add(modId + " " + version));
                findings.warnings.add("The generated world was made with these mods: " + String.join(", ", modList)
                        + ". If any of them changes generation (terrain, biomes, structures, ores), its chunks"
                        + " will not join the ones the target's server generates next to them.");
            }
            return;
        }
        Map<String, Object> targetMods = targetPrint.get("mods") instanceof Map<?, ?> targetModsMap
                ? (Map<String, Object>) targetModsMap : Map.of();
        // Both mod sets are merged into one sorted id set, so every mod is reported once. Versions
        // are compared with equals.
        TreeSet<String> ids = new TreeSet<>(sourceMods.keySet());
        ids.addAll(targetMods.keySet());
        List<String> changes = new ArrayList<>();
        for (String id : ids) {
            Object there = sourceMods.get(id);
            Object here = targetMods.get(id);
            if (there == null) {
                changes.add(id + " " + here + " only in the target");
            } else if (here == null) {
                changes.add(id + " " + there + " only in the generated world");
            } else if (!there.equals(here)) {
                changes.add(id + " " + there + " in the generated world, " + here + " in the target");
            }
        }
        if (!changes.isEmpty()) {
            findings.differences.add("Mods differ: " + String.join("; ", changes) + ".");
        }
    }

    /** The world's {@code ufplink-fingerprint.json} as a map, or null when it is missing, unreadable or not an object. */
    private static Map<String, Object> fingerprint(Path world, Findings findings) {
        // Missing file, or a JSON value that is not an object, gives null without any message.
        Path file = world.resolve("ufplink-fingerprint.json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            Object json = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
            if (!(json instanceof Map<?, ?> map)) {
                return null;
            }
            return (Map<String, Object>) map;
        } catch (IOException failure) {
            findings.warnings.add(file + " could not be read: " + failure.getMessage());
            return null;
        }
    }

    /**
     * Estimates the space the merge may need: the generated region and entity
     * files, plus for each thread the largest target region file being rewritten
     * and 16 MB to spare.
     */
    private static void checkSpace(List<Dimension> dimensions, int threads, Layout target, Findings findings,
                                   boolean force)
            throws IOException {
        // Example: 100 MB of generated region and entity files, a largest target region file of 20
        // MB and 4 threads need 100 + 4 × (20 + 16) = 244 MB.
        long needed = 0;
        long largest = 0;
        for (Dimension dimension : dimensions) {
            for (Path region : dimension.regions()) {
                needed += Files.size(region);
                Path entities = dimension.source().resolve("entities").resolve(region.getFileName());
                if (Files.isRegularFile(entities)) {
                    needed += Files.size(entities);
                }
                // Only target region files that the merge may rewrite count toward the largest
                // one.
                Path existing = dimension.target().resolve("region").resolve(region.getFileName());
                if (Files.isRegularFile(existing)) {
                    largest = Math.max(largest, Files.size(existing));
                }
            }
        }
        needed += (long) threads * (largest + 16L * 1024 * 1024);
        // Usable space of the file store that holds the target world; MB here means 1024 × 1024
        // bytes.
        long free = Files.getFileStore(target.world()).getUsableSpace();
        if (free < needed) {
            String line = String.format(Locale.ROOT, "The target's disk has %,d MB free; the merge may need up to %,d MB.",
                    free / (1024 * 1024), needed / (1024 * 1024));
            if (force) {
                findings.warnings.add(line + " Merging anyway (--force): a region file that does not fit is left"
                        + " as it was.");
            } else {
                findings.refused.add(line + " Free some space, or add --force to try anyway (a region file that"
                        + " does not fit is left as it was).");
            }
        }
    }

    private static int merge(List<Dimension> dimensions, int targetDataVersion, boolean dryRun, int threads)
            throws IOException {
        // One Counts per dimension, in dimension order, which is also the order of the summary
        // lines.
        Map<String, Counts> counts = new LinkedHashMap<>();
        long totalRegions = 0;
        for (Dimension dimension : dimensions) {
            counts.put(dimension.id(), new Counts());
            totalRegions += dimension.regions().size();
            System.out.println(String.format(Locale.ROOT, "%s: %,d region files, %s -> %s",
                    dimension.id(), dimension.regions().size(), dimension.source(), dimension.target()));
            if (!dryRun) {
                // Temporary files left by an earlier run are deleted before any job starts, so
                // none of them is touched while a job is running.
                removeLeftovers(dimension.target());
            }
        }

        long startedAt = System.nanoTime();
        // Daemon threads do not keep the JVM alive if main ends.
        ExecutorService pool = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "UFP-Link-Merge");
            thread.setDaemon(true);
            return thread;
        });
        // On Ctrl+C or another JVM exit, this sets stopping so queued jobs return at once, and
        // waits up to 120 s for running jobs to finish their region file.
        Thread hook = new Thread(() -> {
            stopping = true;
            pool.shutdown();
            try {
                pool.awaitTermination(120, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }, "UFP-Link-Merge-Stop");
        Runtime.getRuntime().addShutdownHook(hook);

        List<Future<?>> futures = new ArrayList<>();
        for (Dimension dimension : dimensions) {
            Counts dimensionCounts = counts.get(dimension.id());
            for (Path region : dimension.regions()) {
                // One task per source region file. Each dimension's tasks share its Counts.
                futures.add(pool.submit(
                        () -> mergeRegion(new Job(dimension, region), targetDataVersion, dryRun, dimensionCounts)));
            }
        }
        long lastProgress = System.nanoTime();
        // Futures are awaited in submission order with a 1 s timeout, so this thread can print
        // progress while it waits.
        for (Future<?> future : futures) {
            while (true) {
                try {
                    future.get(1, TimeUnit.SECONDS);
                    break;
                } catch (TimeoutException waiting) {
                    if (System.nanoTime() - lastProgress > PROGRESS_NANOS) {
                        lastProgress = System.nanoTime();
                        System.out.println(progress(counts, totalRegions, dryRun, startedAt));
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted");
                } catch (ExecutionException failure) {
                    // mergeRegion counts the failures of a single region itself
                    throw new IOException(failure.getCause());
                }
            }
        }
        pool.shutdown();
        try {
            // After a normal end the hook must not run. removeShutdownHook throws
            // IllegalStateException once shutdown has begun.
            Runtime.getRuntime().removeShutdownHook(hook);
        } catch (IllegalStateException ignored) {
            // the JVM is already shutting down
        }

        // Elapsed time since the jobs were submitted, in seconds with one decimal.
        double seconds = (System.nanoTime() - startedAt) / 1e9;
        System.out.println(String.format(Locale.ROOT, "%s in %.1f s:", dryRun ? "Checked" : "Merged", seconds));
        long failed = 0;
        long added = 0;
        for (Map.Entry<String, Counts> entry : counts.entrySet()) {
            Counts c = entry.getValue();
            failed += c.failed.get();
            // added includes replaced chunks, because either means the server has new chunks to
            // light.
            added += c.added.get() + c.replaced.get();
            System.out.println(String.format(Locale.ROOT,
                    "  %s: %,d chunks %s, %,d part-generated chunks %s, %,d kept (the target's own),"
                            + " %,d rejected; %,d with mobs; %,d points of interest %s%s%s",
                    entry.getKey(), c.added.get(), dryRun ? "to add" : "added",
                    c.replaced.get(), dryRun ? "to replace" : "replaced", c.kept.get(), c.rejected.get(), c.entities.get(),
                    c.poi.get(), dryRun ? "to rebuild" : "left to rebuild",
                    c.unverified.get() > 0 ? String.format(Locale.ROOT, "; %,d LZ4 chunks copied unchecked",
                            c.unverified.get()) : "",
                    c.failed.get() > 0 ? String.format(Locale.ROOT,
                            "; %,d region files FAILED (left as they were)", c.failed.get()) : ""));
        }
        // A stopped run returns 1 even when no region file failed, because some files were never
        // processed.
        if (stopping) {
            System.out.println("Stopped before the end: region files done so far are complete, the others are as"
                    + " they were. Run it again to continue.");
            return 1;
        }
        if (failed > 0) {
            System.out.println("Some region files failed (see above) and were left as they were; running it again"
                    + " retries them.");
            return 1;
        }
        if (!dryRun && added > 0) {
            System.out.println("Done. Start the server: it relights the added chunks and rebuilds their points of"
                    + " interest (beds, job sites) as they first load.");
        }
        return 0;
    }

    /**
     * Sums the counts of all dimensions into a single line. regions counts finished jobs against
     * the total number of region files.
     */
    private static String progress(Map<String, Counts> counts, long totalRegions, boolean dryRun, long startedAt) {
        long regions = 0;
        long added = 0;
        long replaced = 0;
        long kept = 0;
        for (Counts c : counts.values()) {
            regions += c.regions.get();
            added += c.added.get();
            replaced += c.replaced.get();
            kept += c.kept.get();
        }
        return String.format(Locale.ROOT, "  %,d/%,d region files, %,d chunks %s, %,d replaced, %,d kept, %d s",
                regions, totalRegions, added, dryRun ? "to add" : "added", replaced, kept,
                TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startedAt));
    }

    /** Deletes the {@code .ufplink-tmp} files left in the region, entities and poi folders by an earlier run. */
    private static void removeLeftovers(Path storage) throws IOException {
        // Only files ending in .ufplink-tmp in these three folders are deleted; folders that do
        // not exist are skipped.
        for (String folder : List.of("region", "entities", "poi")) {
            Path dir = storage.resolve(folder);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            List<Path> leftovers;
            try (Stream<Path> files = Files.list(dir)) {
                leftovers = files.filter(file -> file.getFileName().toString().endsWith(".ufplink-tmp")).toList();
            }
            for (Path leftover : leftovers) {
                Files.deleteIfExists(leftover);
            }
        }
    }

    /**
     * Copies the accepted chunks of one source region file into the target region file of the same
     * name, and then handles mobs and points of interest for those chunks. All failures are caught
     * here, so the Future never fails.
     */
    private static void mergeRegion(Job job, int targetDataVersion, boolean dryRun, Counts counts) {
        if (stopping) {
            return;
        }
        Dimension dimension = job.dimension();
        String name = job.region().getFileName().toString();
        try {
            // Chunks whose mobs and points of interest follow: those written here, and those the
            // target already has byte for byte.
            List<int[]> merged = new ArrayList<>();
            Path targetFile = dimension.target().resolve("region").resolve(name);
            // In check mode, inspect is used in place of open, and the same decisions and counts
            // are made.
            try (RegionReader source = RegionReader.open(job.region());
                 RegionWriter target = dryRun ? RegionWriter.inspect(targetFile)
                         : RegionWriter.open(targetFile)) {
                for (int[] chunk : source.chunks()) {
                    int x = chunk[0];
                    int z = chunk[1];
                    ByteBuffer frame;
                    Map<String, Object> tag;
                    try {
                        // A failure to read or peek one chunk rejects only that chunk.
                        frame = source.frame(x, z);
                        tag = Nbt.peekFrame(frame, CHUNK_TAGS);
                    } catch (IOException | RuntimeException failure) {
                        // an unreadable chunk is rejected, the rest of the region goes on
                        reject(dimension.id(), x, z, failure.toString(), counts);
                        continue;
                    }
                    // a chunk whose tags could not be peeked (tag == null) is copied unchecked
                    String problem = tag == null ? null : checkChunk(tag, x, z, targetDataVersion);
                    if (problem != null) {
                        reject(dimension.id(), x, z, problem, counts);
                        continue;
                    }
                    // A chunk without readable tags never counts as full, so it can be added but
                    // never replaces an existing chunk.
                    boolean full = tag != null && isFull(tag);
                    if (target.has(x, z)) {
                        ByteBuffer existing;
                        try {
                            // A target chunk that cannot be read is kept rather than overwritten.
                            existing = target.frame(x, z);
                        } catch (IOException | RuntimeException unreadable) {
                            counts.kept.incrementAndGet();
                            continue;
                        }
                        // ByteBuffer.equals compares the remaining bytes of both buffers.
                        if (frame.equals(existing)) {
                            // the target already has this very chunk
                            counts.kept.incrementAndGet();
                            merged.add(chunk);
                            continue;
                        }
                        // Source part-generated, or target already full: the target's chunk is
                        // kept. Only a full source over a part-generated target is replaced; for
                        // example, source full and target at a lower status gives replace.
                        if (!full || storedFull(existing)) {
                            counts.kept.incrementAndGet();
                            continue;
                        }
                        // only part-generated in the target: the fully generated one replaces it
                        counts.replaced.incrementAndGet();
                    } else {
                        counts.added.incrementAndGet();
                    }
                    // Such chunks are copied without any check, and they are counted so the
                    // summary can report them.
                    if (tag == null) {
                        counts.unverified.incrementAndGet();
                    }
                    target.write(x, z, frame);
                    merged.add(chunk);
                }
                // commit runs once, after every chunk of the region has been handled.
                target.commit();
            }
            // Mobs and points of interest are handled only after the region file has been
            // committed, and only for chunks in merged.
            if (!merged.isEmpty()) {
                mergeEntities(dimension, name, merged, targetDataVersion, dryRun, counts);
                clearPoi(dimension, name, merged, dryRun, counts);
            }
        } catch (IOException | RuntimeException failure) {
            // one failed region file does not stop the others; a rerun retries it
            counts.failed.incrementAndGet();
            System.out.println("FAILED " + dimension.id() + " " + name + ": " + failure + " (left as it was)");
        } finally {
            // Counted in finally, so progress also moves on for failed regions.
            counts.regions.incrementAndGet();
        }
    }

    /**
     * The reason to refuse this chunk, or {@code null} when it may be copied: it
     * has a data version not newer than the target's, names itself as this chunk,
     * has a generation status and a list of sections.
     */
    private static String checkChunk(Map<String, Object> tag, int x, int z, int targetDataVersion) {
        // -1 marks a missing DataVersion, so a chunk without one is rejected.
        long dataVersion = Nbt.number(tag, "DataVersion", -1);
        if (dataVersion <= 0) {
            return "no data version";
        }
        if (dataVersion > targetDataVersion) {
            return "data version " + dataVersion + ", newer than the target's " + targetDataVersion;
        }
        // Long.MIN_VALUE for a missing position never equals an int coordinate, so a chunk without
        // xPos or zPos is rejected as misplaced. It must name the same x and z as its slot in the
        // region file.
        long xPos = Nbt.number(tag, "xPos", Long.MIN_VALUE);
        long zPos = Nbt.number(tag, "zPos", Long.MIN_VALUE);
        if (xPos != x || zPos != z) {
            return "it says it is chunk [" + xPos + ", " + zPos + "]";
        }
        if (Nbt.string(tag, "Status") == null) {
            return "no generation status";
        }
        // 9 is the NBT list tag type
        if (!(tag.get("sections") instanceof Nbt.Skipped sections) || sections.type() != 9) {
            return "no sections";
        }
        return null;
    }

    /** Whether the chunk's status says it is fully generated. */
    private static boolean isFull(Map<String, Object> tag) {
        // Accepts the status with or without the minecraft: namespace.
        String status = Nbt.string(tag, "Status");
        return "minecraft:full".equals(status) || "full".equals(status);
    }

    /**
     * Any doubt counts as full: unpeekable tags or a read failure return true, so such a target
     * chunk is kept and never replaced.
     */
    private static boolean storedFull(ByteBuffer frame) {
        try {
            Map<String, Object> tag = Nbt.peekFrame(frame, Set.of("Status"));
            return tag == null || isFull(tag);
        } catch (IOException | RuntimeException failure) {
            return true;
        }
    }

    private static void mergeEntities(Dimension dimension, String name, List<int[]> chunks, int targetDataVersion,
                                      boolean dryRun, Counts counts) throws IOException {
        // Without an entities file of the same name in the generated world, nothing is done.
        Path sourceFile = dimension.source().resolve("entities").resolve(name);
        if (!Files.isRegularFile(sourceFile)) {
            return;
        }
        Path targetFile = dimension.target().resolve("entities").resolve(name);
        try (RegionReader source = RegionReader.open(sourceFile);
             RegionWriter target = dryRun ? RegionWriter.inspect(targetFile)
                     : RegionWriter.open(targetFile)) {
            for (int[] chunk : chunks) {
                int x = chunk[0];
                int z = chunk[1];
                // Only chunks the target has no mob data for are filled.
                if (!source.has(x, z) || target.has(x, z)) {
                    // the target's own mobs are kept
                    continue;
                }
                try {
                    ByteBuffer frame = source.frame(x, z);
                    Map<String, Object> tag = Nbt.peekFrame(frame, ENTITY_TAGS);
                    // When the tags could not be peeked, the frame is written without the checks.
                    if (tag != null) {
                        long dataVersion = Nbt.number(tag, "DataVersion", -1);
                        // Rejected: no version or one newer than the target's, a Position that is
                        // not the same x and z, or an Entities tag that is not a list (type 9).
                        if (dataVersion <= 0 || dataVersion > targetDataVersion
                                || !(tag.get("Position") instanceof int[] position)
                                || position.length != 2 || position[0] != x || position[1] != z
                                || !(tag.get("Entities") instanceof Nbt.Skipped entities)
                                || entities.type() != 9) {
                            // from a newer version, for another chunk or without an entity list
                            continue;
                        }
                    }
                    target.write(x, z, frame);
                    counts.entities.incrementAndGet();
                } catch (IOException | RuntimeException failure) {
                    System.out.println("Mobs of " + dimension.id() + " chunk [" + x + ", " + z
                            + "] not merged: " + failure);
                }
            }
            // Entity changes are committed once, after every merged chunk of the region has been
            // tried.
            target.commit();
        }
    }

    /**
     * Removes the target's points of interest of the merged chunks, so that the
     * server rebuilds them as those chunks first load.
     */
    private static void clearPoi(Dimension dimension, String name, List<int[]> chunks, boolean dryRun,
                                 Counts counts)
            throws IOException {
        // If the target has no poi file for this region, there is nothing to clear.
        Path file = dimension.target().resolve("poi").resolve(name);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (RegionWriter poi = dryRun ? RegionWriter.inspect(file) : RegionWriter.open(file)) {
            for (int[] chunk : chunks) {
                if (!poi.has(chunk[0], chunk[1])) {
                    continue;
                }
                // Only existing entries are removed and counted. In check mode inspect is used,
                // and the count still shows what would be cleared.
                poi.remove(chunk[0], chunk[1]);
                counts.poi.incrementAndGet();
            }
            poi.commit();
        }
    }

    /**
     * The per-dimension count always grows. The global counter decides whether the chunk is
     * printed by name.
     */
    private static void reject(String dimension, int x, int z, String why, Counts counts) {
        counts.rejected.incrementAndGet();
        long rejected = REJECTIONS.incrementAndGet();
        if (rejected <= LOGGED_REJECTIONS) {
            System.out.println("Rejected " + dimension + " chunk [" + x + ", " + z + "]: " + why);
        } else if (rejected == LOGGED_REJECTIONS + 1) {
            System.out.println("More chunks were rejected; they are only counted from here on.");
        }
    }
}
