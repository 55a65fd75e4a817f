/*
 * Locates the region folder for a dimension id and reads the 4096-byte location header of its
 * region files into 128-byte bitmaps, one bit per chunk that has data. Folder lookup tries an
 * optional LiveWorlds source first, then layouts under the world folder named by
 * server.properties. folders() lists the candidates in priority order and folder() takes the first
 * that exists. dimensions() merges the built-in ids, the live ids and any
 * dimensions/<namespace>/<path>/region folders found on disk. The live source can be set through
 * use() at any time and is read afresh on each call.
 */
package io.github.sytanor.ultrafastpregen.manager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds Minecraft's region files, including live folders and datapack dimensions. */
final class RegionMap {
    /**
     * Matches region file names such as r.-1.2.mca; groups 1 and 2 are the signed region X and Z.
     */
    private static final Pattern REGION_FILE =
        Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    /**
     * Namespace and path of a dimension id such as minecraft:the_nether; validDimension() also
     * refuses any "..", since folders() turns both parts into path segments.
     */
    private static final Pattern DIMENSION =
        Pattern.compile("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,128}");
    /**
     * Size of the location table at the start of a region file: 1024 entries of four bytes, one
     * per chunk.
     */
    private static final int HEADER = 4096;

    private final Path gameDirectory;
    /**
     * Null until use() is called; volatile so a source set on one thread is seen by lookups on
     * others.
     */
    private volatile LiveWorlds live;

    RegionMap(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    void use(LiveWorlds worlds) {
        live = worlds;
    }

    static boolean validDimension(String id) {
        return DIMENSION.matcher(id).matches() && !id.contains("..");
    }

    /**
     * Prefers the loaded world's folder name and otherwise reads level-name from
     * server.properties. Returns null when that file is absent, and "world" when it can't be read
     * or has no level-name.
     */
    String worldName() {
        Path liveWorld = live != null ? live.worldFolder() : null;
        if (liveWorld != null) return liveWorld.getFileName().toString();
        Path file = gameDirectory.resolve("server.properties");
        if (!Files.isRegularFile(file)) return null;
        Properties properties = new Properties();
        try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException | IllegalArgumentException failure) {
            return "world";
        }
        return properties.getProperty("level-name", "world");
    }

    /**
     * The list is in priority order: the live folder, then the namespaced dimensions folder, then
     * the older per-dimension layouts for the three built-in ids. For world "w" and
     * minecraft:the_end that gives w/dimensions/minecraft/the_end/region, w/DIM1/region,
     * w_the_end/DIM1/region and w_the_end/dimensions/minecraft/the_end/region. The id must contain
     * a colon, or id[1] does not exist.
     */
    private List<Path> folders(String dimension) {
        List<Path> folders = new ArrayList<>();
        Path liveFolder = live != null ? live.dimensionFolder(dimension) : null;
        if (liveFolder != null) folders.add(liveFolder.resolve("region"));
        String world = worldName();
        // Without a world name only the live folder can be offered.
        if (world == null) return folders;
        String[] id = dimension.split(":", 2);
        Path root = gameDirectory.resolve(world);
        folders.add(root.resolve("dimensions").resolve(id[0]).resolve(id[1])
            .resolve("region"));
        switch (dimension) {
            case "minecraft:overworld" -> folders.add(root.resolve("region"));
            case "minecraft:the_nether" -> {
                folders.add(root.resolve("DIM-1/region"));
                folders.add(gameDirectory.resolve(world + "_nether/DIM-1/region"));
                folders.add(gameDirectory.resolve(
                    world + "_nether/dimensions/minecraft/the_nether/region"));
            }
            case "minecraft:the_end" -> {
                folders.add(root.resolve("DIM1/region"));
                folders.add(gameDirectory.resolve(world + "_the_end/DIM1/region"));
                folders.add(gameDirectory.resolve(
                    world + "_the_end/dimensions/minecraft/the_end/region"));
            }
            default -> { }
        }
        return folders;
    }

    /**
     * Returns the first candidate that exists as a directory, or null when none does.
     */
    private Path folder(String dimension) {
        for (Path candidate : folders(dimension))
            if (Files.isDirectory(candidate)) return candidate;
        return null;
    }

    Path regionFolder(String dimension) { return folder(dimension); }

    /**
     * The returned file may not exist; null only means that no region folder was found.
     */
    Path regionFile(String dimension, int regionX, int regionZ) {
        Path folder = folder(dimension);
        return folder == null ? null
            : folder.resolve("r." + regionX + "." + regionZ + ".mca");
    }

    /**
     * The LinkedHashSet keeps the three built-in ids first and drops repeats from the live list or
     * the disk scan.
     */
    List<String> dimensions() {
        Set<String> found = new LinkedHashSet<>(List.of(
            "minecraft:overworld",
            "minecraft:the_nether",
            "minecraft:the_end"));
        if (live != null) found.addAll(live.dimensions());
        String world = worldName();
        if (world == null) return new ArrayList<>(found);
        Path root = gameDirectory.resolve(world).resolve("dimensions");
        if (!Files.isDirectory(root)) return new ArrayList<>(found);
        try (var namespaces = Files.list(root)) {
            for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                // Depth 4 below the namespace finds region folders up to three path segments deep;
                // dimensions/mymod/sky/region yields mymod:sky.
                try (var paths = Files.walk(namespace, 4)) {
                    paths.filter(path -> path.endsWith("region") && Files.isDirectory(path))
                        .forEach(region -> {
                            // Backslashes become slashes so that ids built on any file system look
                            // the same.
                            String path = namespace.relativize(region.getParent())
                                .toString().replace('\\', '/');
                            String id = namespace.getFileName() + ":" + path;
                            // The link's separate worlds are left out, as in PregenBridge.dimensions.
                            if (validDimension(id) && !id.startsWith("ufplink:")
                                && !id.contains(":ufplink_pregen_")) found.add(id);
                        });
                }
            }
        } catch (IOException ignored) { }
        // An I/O failure during the scan keeps whatever was found before it.
        return new ArrayList<>(found);
    }

    /**
     * Each entry is {regionX, regionZ, chunkCount}. Files whose names don't match, or whose header
     * lists no chunk, are left out, and an I/O error on any file ends the whole listing.
     */
    List<int[]> regions(String dimension) throws IOException {
        List<int[]> regions = new ArrayList<>();
        Path folder = folder(dimension);
        if (folder == null) return regions;
        try (var files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Matcher name = REGION_FILE.matcher(file.getFileName().toString());
                if (!name.matches()) continue;
                byte[] bits = header(file);
                int count = 0;
                // Counts the set bits, that is, the chunks with a location entry.
                for (byte value : bits) count += Integer.bitCount(value & 0xff);
                if (count > 0) regions.add(new int[] {
                    Integer.parseInt(name.group(1)),
                    Integer.parseInt(name.group(2)),
                    count});
            }
        }
        return regions;
    }

    byte[] chunks(String dimension, int regionX, int regionZ) throws IOException {
        Path folder = folder(dimension);
        // A missing folder or file gives a bitmap of 1024 clear bits.
        if (folder == null) return new byte[128];
        Path file = folder.resolve("r." + regionX + "." + regionZ + ".mca");
        return Files.isRegularFile(file) ? header(file) : new byte[128];
    }

    /**
     * Reads up to HEADER bytes, stopping early at end of file, and sets bit n for each nonzero
     * four-byte entry n. The entry at byte 40 is chunk 10, which sets bit 2 of bits[1]. A file
     * shorter than HEADER only reports its complete entries.
     */
    private static byte[] header(Path file) throws IOException {
        byte[] bits = new byte[128];
        ByteBuffer buffer = ByteBuffer.allocate(HEADER);
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) { }
        }
        buffer.flip();
        for (int i = 0; i + 4 <= buffer.limit(); i += 4) {
            if (buffer.getInt(i) == 0) continue;
            int chunk = i / 4;
            bits[chunk >> 3] |= 1 << (chunk & 7);
        }
        return bits;
    }

    /** Folders of the worlds that are currently loaded. */
    interface LiveWorlds {
        Path worldFolder();
        Path dimensionFolder(String dimension);
        List<String> dimensions();
    }
}
