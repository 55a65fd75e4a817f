/*
 * Tests MergeTool on two small worlds built by hand. The helpers write a gzip NBT level.dat, and
 * zlib chunk frames through the project's RegionWriter. Each chunk carries a marker int that shows
 * which world its frame came from. check must count the chunks to add, replace and keep without
 * writing anything. merge must add missing chunks, replace part-generated ones, keep the target's
 * full ones and copy the entities region. Two more tests cover a frame too big for its slot
 * written twice, and exit code 2 for a bad --threads value.
 */
package io.github.sytanor.ultrafastpregen.link.tool;

import io.github.sytanor.ultrafastpregen.link.region.RegionReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MergeToolTest {

    /**
     * Written into level.dat and into every chunk and entity tag, so both worlds carry one data
     * version.
     */
    private static final int DATA_VERSION = 3955;

    @TempDir
    Path dir;

    @Test
    void checkCountsThenMergeAddsAndReplaces() throws IOException {
        Path generated = world(dir.resolve("generated"));
        Path target = world(dir.resolve("target"));
        // The generated world has chunks 0, 1 and 2 of row z 0, all full and marked 1.
        region(generated.resolve("region/r.0.0.mca"), Map.of(
                0, chunk(0, "minecraft:full", 1), 1, chunk(1, "minecraft:full", 1), 2, chunk(2, "minecraft:full", 1)));
        region(generated.resolve("entities/r.0.0.mca"), Map.of(0, frame(Map.of("DataVersion", DATA_VERSION,
                "Position", new int[] {0, 0}, "Entities", List.of()))));
        // the target has chunk 1 only part-generated and its own full chunk 2
        region(target.resolve("region/r.0.0.mca"), Map.of(
                1, chunk(1, "minecraft:noise", 2), 2, chunk(2, "minecraft:full", 2)));
        String[] paths = {generated.toString(), target.toString()};

        // Chunk 0 is missing from the target, chunk 1 is only at noise there and chunk 2 is full,
        // which gives one each of add, replace and keep.
        String checked = run(0, "check", paths[0], paths[1]);
        assertTrue(checked.contains("1 chunks to add, 1 part-generated chunks to replace, 1 kept"), checked);
        try (RegionReader region = RegionReader.open(target.resolve("region/r.0.0.mca"))) {
            // check wrote nothing, so chunk 0 is still absent.
            assertFalse(region.has(0, 0));
        }

        String merged = run(0, "merge", paths[0], paths[1]);
        assertTrue(merged.contains("1 chunks added, 1 part-generated chunks replaced, 1 kept"), merged);
        try (RegionReader region = RegionReader.open(target.resolve("region/r.0.0.mca"))) {
            // Markers 1, 1, 2: chunks 0 and 1 now hold the generated frames, and chunk 2 kept the
            // target's own.
            assertEquals(List.of(1L, 1L, 2L), List.of(marker(region, 0), marker(region, 1), marker(region, 2)));
        }
        try (RegionReader entities = RegionReader.open(target.resolve("entities/r.0.0.mca"))) {
            // The entity region of the generated world was carried over as well.
            assertTrue(entities.has(0, 0));
        }
    }

    @Test
    void oversizedChunkWrittenTwiceKeepsTheSecond() throws IOException {
        Path file = dir.resolve("region/r.0.0.mca");
        ByteBuffer second = oversized((byte) 2);
        try (RegionWriter writer = RegionWriter.open(file)) {
            writer.write(0, 0, oversized((byte) 1));
            // The second write to the same slot comes before commit, and reading back must give
            // its frame.
            writer.write(0, 0, second);
            writer.commit();
        }
        try (RegionReader region = RegionReader.open(file)) {
            assertEquals(second, region.frame(0, 0));
        }
    }

    @Test
    void usageMistakeExitsWithTwo() {
        // --threads 0 counts as a usage mistake, which exits with 2.
        run(2, "merge", dir.toString(), dir.toString(), "--threads", "0");
    }

    /**
     * Sends out and err to one buffer and restores both in finally, even when the exit-code
     * assertion fails; returns everything printed.
     */
    private static String run(int expected, String... args) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // err is set to the new out, so error and normal lines land in the same buffer in the
        // order printed.
        System.setErr(System.out);
        try {
            assertEquals(expected, MergeTool.exitCode(args), printed::toString);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    private static long marker(RegionReader region, int x) throws IOException {
        // Reads only the marker of chunk x,0, peeking at the frame's NBT for that key, with -1
        // passed in as the last argument.
        return Nbt.number(Nbt.peekFrame(region.frame(x, 0), Set.of("marker")), "marker", -1);
    }

    private static Path world(Path folder) throws IOException {
        Files.createDirectories(folder);
        Map<String, Object> settings = Map.of("seed", 42L, "dimensions",
                Map.of("minecraft:overworld", Map.of("type", "minecraft:overworld")));
        // level.dat is gzip-compressed NBT whose root holds a Data compound.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(folder.resolve("level.dat")))) {
            out.write(nbt(Map.of("Data", Map.of("DataVersion", DATA_VERSION,
                    "Version", Map.of("Name", "1.21.1"), "WorldGenSettings", settings))));
        }
        return folder;
    }

    private static ByteBuffer chunk(int x, String status, int marker) throws IOException {
        return frame(Map.of("DataVersion", DATA_VERSION, "xPos", x, "zPos", 0, "Status", status,
                "sections", List.of(), "marker", marker));
    }

    /** Writes chunks x,0 of region 0,0 through the project's own writer. */
    private static void region(Path file, Map<Integer, ByteBuffer> chunks) throws IOException {
        try (RegionWriter writer = RegionWriter.open(file)) {
            for (Map.Entry<Integer, ByteBuffer> chunk : chunks.entrySet()) {
                writer.write(chunk.getKey(), 0, chunk.getValue());
            }
            writer.commit();
        }
    }

    /** A frame of 256 sectors, too long for the region's slot, so it goes into a sidecar. */
    private static ByteBuffer oversized(byte fill) {
        // The length field counts everything after itself (256 * 4096 - 4 bytes), starting with
        // compression type 2, and the rest is fill.
        ByteBuffer frame = ByteBuffer.allocate(256 * 4096).putInt(256 * 4096 - 4).put((byte) 2);
        while (frame.hasRemaining()) {
            frame.put(fill);
        }
        return frame.flip();
    }

    private static ByteBuffer frame(Map<String, Object> tag) throws IOException {
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (OutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(nbt(tag));
        }
        byte[] body = zlib.toByteArray();
        // The length counts the type byte plus the body: for a 100-byte body it is 101, and the
        // buffer is 105 bytes with the length field.
        return ByteBuffer.allocate(5 + body.length).putInt(1 + body.length).put((byte) 2).put(body).flip();
    }

    /** NBT of a root compound holding ints, longs, strings, compounds, int arrays and empty lists. */
    private static byte[] nbt(Map<String, Object> root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Type byte 10 opens the root compound, and its name comes next.
            out.writeByte(10);
            out.writeUTF("");
            payload(out, root);
        }
        return bytes.toByteArray();
    }

    /**
     * Writes the payload of one tag: NBT types 3 int, 4 long, 8 string, 9 list, 10 compound and 11
     * int array, chosen by the Java type of each map value.
     */
    private static void payload(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Integer number) {
            out.writeInt(number);
        } else if (value instanceof Long number) {
            out.writeLong(number);
        } else if (value instanceof String text) {
            out.writeUTF(text);
        } else if (value instanceof List<?>) {
            // Lists are always written empty: element type 10 and a length of 0.
            out.writeByte(10);
            out.writeInt(0);
        } else if (value instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object child = entry.getValue();
                out.writeByte(child instanceof Integer ? 3 : child instanceof Long ? 4 : child instanceof String ? 8
                        : child instanceof List ? 9 : child instanceof Map ? 10 : 11);
                out.writeUTF((String) entry.getKey());
                payload(out, child);
            }
            // Byte 0 is the end tag that closes the compound.
            out.writeByte(0);
        } else {
            // Any other value is taken to be an int[] and written as length and elements.
            int[] numbers = (int[]) value;
            out.writeInt(numbers.length);
            for (int number : numbers) {
                out.writeInt(number);
            }
        }
    }
}
