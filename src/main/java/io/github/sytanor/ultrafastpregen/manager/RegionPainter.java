/*
 * Renders one region file into a 512×512 top-down map with one pixel per block column, plus a
 * 128×128 thumbnail, and returns both as PNG bytes. paint() walks the chunk location table,
 * decompresses each chunk and hands its NBT to paintChunk(). paintChunk() parses block-state and
 * biome sections with the small Nbt reader and colors each column through BlockColors. Colors and
 * surface heights collect in two shared arrays, and shade() must run after every chunk is drawn
 * because it compares each pixel with its northern neighbour. A failure inside one chunk only
 * leaves that chunk blank.
 */
package io.github.sytanor.ultrafastpregen.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/** Reads one region file and paints the terrain without loading any chunks. */
final class RegionPainter {
    static final int SIDE = 512;          // 32 chunks side-by-side
    /**
     * Thumbnail side; each of its pixels averages a 4×4 block of full-size pixels.
     */
    static final int SMALL = 128;

    /**
     * Height that marks a column with nothing painted; it is the smallest short, so it fits the
     * heights array.
     */
    private static final int NONE = -32768;
    /**
     * In the nether only blocks at or below this y are looked at, and columns that stay solid from
     * here down are shown as roof rock.
     */
    private static final int NETHER_START = 112;

    private final int[] colors = new int[SIDE * SIDE]; // ARGB, 0 = outside
    /**
     * Surface y per pixel, read only by shade(); water columns store the water surface instead.
     */
    private final short[] heights = new short[SIDE * SIDE];
    /**
     * True only for minecraft:the_nether, as chosen in paint().
     */
    private final boolean roofed;

    private RegionPainter(boolean roofed) {
        this.roofed = roofed;
        Arrays.fill(heights, (short) NONE);
    }

    record Pictures(byte[] full, byte[] small) { }

    static Pictures paint(Path file, String dimension) throws IOException {
        RegionPainter painter = new RegionPainter(
            dimension.equals("minecraft:the_nether"));
        byte[] region = Files.readAllBytes(file);
        ByteBuffer buffer = ByteBuffer.wrap(region);
        // Stops after 1024 entries or when the file is too short for the next entry.
        for (int index = 0; index < 1024 && (index + 1) * 4 <= region.length; index++) {
            int location = buffer.getInt(index * 4);
            if (location == 0) continue;
            try {
                // The high three bytes of an entry give the offset in 4096-byte sectors. Entry n
                // is the chunk at x = n & 31, z = n >> 5: n = 33 gives the chunk at x 1, z 1,
                // painted from pixel (16, 16).
                byte[] chunk = inflate(region, (location >>> 8) * 4096);
                if (chunk != null) painter.paintChunk(chunk, (index & 31) * 16, (index >> 5) * 16);
            } catch (IOException | RuntimeException | DataFormatException ignored) {
                // A damaged or unsupported chunk is skipped.
            }
        }
        painter.shade();
        // The thumbnail is averaged from the already shaded full-size colors.
        return new Pictures(png(painter.colors, SIDE), png(painter.smaller(), SMALL));
    }

    /** Returns one chunk's decompressed NBT, or null when the data is unreadable. */
    private static byte[] inflate(byte[] region, int offset)
            throws IOException, DataFormatException {
        // Each chunk starts with a four-byte length that counts the compression byte, then that
        // byte, then length - 1 bytes of data; anything that reaches past the end of the file
        // gives null.
        if (offset + 5 > region.length) return null;
        int length = ByteBuffer.wrap(region, offset, 4).getInt();
        int compression = region[offset + 4];
        if (length < 1 || offset + 4 + length > region.length) return null;
        int start = offset + 5;
        int size = length - 1;
        // Type 3 is stored uncompressed, 1 is gzip and 2 is zlib; any other type gives null.
        if (compression == 3) return Arrays.copyOfRange(region, start, start + size);
        if (compression == 1) {
            try (var in = new GZIPInputStream(
                    new ByteArrayInputStream(region, start, size))) {
                return in.readAllBytes();
            }
        }
        if (compression != 2) return null;
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(region, start, size);
            // Presized for about five times the compressed size.
            var out = new ByteArrayOutputStream(size * 5);
            byte[] block = new byte[65536];
            while (!inflater.finished()) {
                int count = inflater.inflate(block);
                // Stops when no output comes and more input or a dictionary would be needed, so
                // truncated data ends the loop and its partial output is returned.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(block, 0, count);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }

    /**
     * One 16-block-high slice of a chunk as parsed by Nbt; y is the section index, so its blocks
     * span y*16 to y*16+15.
     */
    private static final class Section {
        int y;
        BlockColors.Kind[] palette;
        long[] data;
        String[] biomes;
        long[] biomeData;
        BlockColors.Biome[] biomeKinds;

        /**
         * A section with no palette, or whose only entry is a skip kind, cannot show anything.
         */
        boolean empty() {
            return palette == null
                || palette.length == 1 && palette[0].skip();
        }

        /**
         * Indices are packed at least 4 bits wide and never cross a long. With 20 palette entries,
         * bits is 5 and 12 fit per long, so index 100 sits in data[8] at shift 20. A value past
         * the palette falls back to entry 0. x and z must be 0 to 15.
         */
        BlockColors.Kind block(int x, int y, int z) {
            if (palette.length == 1 || data == null) return palette[0];
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.length - 1));
            int index = (y & 15) << 8 | z << 4 | x;
            int perLong = 64 / bits;
            int value = (int) (data[index / perLong] >>> (index % perLong * bits)
                & ((1L << bits) - 1));
            return value < palette.length ? palette[value] : palette[0];
        }

        /**
         * Biome names are resolved once and cached, and a section without a palette counts as
         * plains. Biomes are stored per 4×4×4 cell, 64 per section, and bits has no minimum: 3
         * entries use 2 bits, 32 per long.
         */
        BlockColors.Biome biome(int x, int y, int z) {
            if (biomeKinds == null) {
                if (biomes == null || biomes.length == 0)
                    return BlockColors.biome("plains");
                biomeKinds = new BlockColors.Biome[biomes.length];
                for (int i = 0; i < biomes.length; i++)
                    biomeKinds[i] = BlockColors.biome(biomes[i]);
            }
            if (biomeKinds.length == 1 || biomeData == null) return biomeKinds[0];
            int bits = 32 - Integer.numberOfLeadingZeros(biomeKinds.length - 1);
            int index = (y & 15) >> 2 << 4 | (z >> 2) << 2 | x >> 2;
            int perLong = 64 / bits;
            int value = (int) (biomeData[index / perLong] >>> (index % perLong * bits)
                & ((1L << bits) - 1));
            return value < biomeKinds.length ? biomeKinds[value] : biomeKinds[0];
        }
    }

    /**
     * The root must be a compound, and its name is skipped. Only the top-level sections list and
     * Status string are kept. Chunks that lack either, or whose status does not end in "full", are
     * not painted and stay transparent.
     */
    private void paintChunk(byte[] nbt, int left, int top) {
        Nbt reader = new Nbt(nbt);
        if (reader.u1() != 10) return;
        reader.skip(reader.u2());
        Section[] sections = null;
        String status = null;
        for (int type; (type = reader.u1()) != 0; ) {
            String name = reader.string();
            if (type == 9 && name.equals("sections")) sections = reader.sections();
            else if (type == 8 && name.equals("Status")) status = reader.string();
            else reader.skipTag(type);
        }
        if (sections == null || status == null || !status.endsWith("full")) return;
        // Highest section first, so each column scan runs top-down.
        Arrays.sort(sections, (a, b) -> b.y - a.y);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++)
                paintColumn(sections, x, z, left + x + (top + z) * SIDE);
        }
    }

    /**
     * Scans down and paints the first visible block that is not water. In the nether the scan
     * starts under the roof: solid blocks are passed over, the first one kept as rock, until an
     * air gap or empty section opens the cave. Water above the found block tints it by depth.
     * Water with no floor shows plain water, and a nether column that never opens shows darkened
     * roof rock. A column with none of these stays transparent.
     */
    private void paintColumn(Section[] sections, int x, int z, int pixel) {
        boolean underRoof = roofed;
        BlockColors.Kind rock = null;
        int waterTop = NONE;
        BlockColors.Biome waterBiome = null;
        for (Section section : sections) {
            // With roofed false the limit is Integer.MAX_VALUE, so no section is skipped.
            if (section.y * 16 > (roofed ? NETHER_START : Integer.MAX_VALUE)) continue;
            if (section.empty()) {
                underRoof = false;
                continue;
            }
            for (int local = 15; local >= 0; local--) {
                int y = section.y * 16 + local;
                if (roofed && y > NETHER_START) continue;
                BlockColors.Kind kind = section.block(x, local, z);
                if (underRoof) {
                    if (kind.skip()) underRoof = false;
                    else if (rock == null) rock = kind;
                    continue;
                }
                if (kind.skip()) continue;
                if (kind.water()) {
                    if (waterTop == NONE) {
                        waterTop = y;
                        waterBiome = section.biome(x, local, z);
                    }
                    continue;
                }
                int color = switch (kind.tint()) {
                    case GRASS -> section.biome(x, local, z).grass();
                    case FOLIAGE -> mix(section.biome(x, local, z).foliage(), 0, 0.12);
                    case NONE -> kind.color();
                };
                if (waterTop != NONE) {
                    // The water share starts at 0.5 and grows 0.035 per block below the surface,
                    // capped at 0.92; a floor 5 blocks down gets 0.675.
                    double depth = Math.min(0.92, 0.5 + (waterTop - y) * 0.035);
                    color = mix(color, waterBiome.water(), depth);
                }
                colors[pixel] = 0xff000000 | color;
                // Water columns take the water surface height so that shading follows the surface.
                heights[pixel] = (short) (waterTop != NONE ? waterTop : y);
                return;
            }
        }
        if (waterTop != NONE) {
            colors[pixel] = 0xff000000 | waterBiome.water();
            heights[pixel] = (short) waterTop;
        } else if (underRoof && rock != null) {
            colors[pixel] = 0xff000000 | mix(rock.color(), 0, 0.4);
            heights[pixel] = (short) NETHER_START;
        }
    }

    /**
     * Blends each channel linearly, share 0 giving color and 1 giving other; alpha is dropped and
     * callers add it back.
     */
    private static int mix(int color, int other, double share) {
        int r = (int) (((color >> 16) & 255) * (1 - share) + ((other >> 16) & 255) * share);
        int g = (int) (((color >> 8) & 255) * (1 - share) + ((other >> 8) & 255) * share);
        int b = (int) ((color & 255) * (1 - share) + (other & 255) * share);
        return r << 16 | g << 8 | b;
    }

    /** Shades each pixel by comparing its height with the one to its north. */
    private void shade() {
        // Runs from the last pixel down to the start of row 1, since row 0 has no northern
        // neighbour. A pixel higher than its north brightens by 7% per block up to 22%, and a
        // lower one darkens down to 28%: 2 blocks up gives 1.14, 5 down gives 0.72. Heights are
        // only read, so the order does not change results.
        for (int pixel = SIDE * SIDE - 1; pixel >= SIDE; pixel--) {
            int height = heights[pixel];
            int north = heights[pixel - SIDE];
            if (height == NONE || north == NONE || height == north) continue;
            double factor = 1 + Math.max(-0.28, Math.min(0.22, (height - north) * 0.07));
            int color = colors[pixel];
            int r = Math.min(255, (int) (((color >> 16) & 255) * factor));
            int g = Math.min(255, (int) (((color >> 8) & 255) * factor));
            int b = Math.min(255, (int) ((color & 255) * factor));
            colors[pixel] = 0xff000000 | r << 16 | g << 8 | b;
        }
    }

    /**
     * Averages the painted pixels of each 4×4 block; fewer than 8 painted leaves the thumbnail
     * pixel transparent, which also keeps count from being zero in the division.
     */
    private int[] smaller() {
        int step = SIDE / SMALL;
        int[] small = new int[SMALL * SMALL];
        for (int y = 0; y < SMALL; y++)
            for (int x = 0; x < SMALL; x++) {
                int r = 0, g = 0, b = 0, count = 0;
                for (int dy = 0; dy < step; dy++)
                    for (int dx = 0; dx < step; dx++) {
                        int color = colors[x * step + dx + (y * step + dy) * SIDE];
                        if (color >>> 24 == 0) continue;
                        r += (color >> 16) & 255;
                        g += (color >> 8) & 255;
                        b += color & 255;
                        count++;
                    }
                if (count * 2 < step * step) continue; // mostly unpainted
                small[x + y * SMALL] = 0xff000000 | r / count << 16 | g / count << 8 | b / count;
            }
        return small;
    }

    /**
     * Each row is a filter byte 0 followed by RGBA bytes reordered from ARGB; the zlib stream from
     * Deflater becomes the single IDAT chunk.
     */
    private static byte[] png(int[] argb, int side) {
        byte[] raw = new byte[(side * 4 + 1) * side];
        int at = 0;
        for (int y = 0; y < side; y++) {
            raw[at++] = 0;
            for (int x = 0; x < side; x++) {
                int color = argb[x + y * side];
                raw[at++] = (byte) (color >> 16);
                raw[at++] = (byte) (color >> 8);
                raw[at++] = (byte) color;
                raw[at++] = (byte) (color >>> 24);
            }
        }
        var deflater = new Deflater(Deflater.BEST_SPEED);
        var packed = new ByteArrayOutputStream(raw.length / 3);
        try {
            deflater.setInput(raw);
            deflater.finish();
            byte[] block = new byte[65536];
            while (!deflater.finished()) packed.write(block, 0, deflater.deflate(block));
        } finally {
            deflater.end();
        }
        var out = new ByteArrayOutputStream(packed.size() + 64);
        // Signature bytes, then the header, data and end chunks.
        out.writeBytes(new byte[] {-119, 80, 78, 71, 13, 10, 26, 10});
        // Width, height, bit depth 8 and color type 6 for RGBA; the last three of the 13 bytes
        // stay zero from allocate.
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(side).putInt(side)
            .put((byte) 8).put((byte) 6).array());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /**
     * Writes the data length, the type, the data and a CRC-32 over type and data.
     */
    private static void chunk(ByteArrayOutputStream out, String tag, byte[] data) {
        byte[] name = tag.getBytes(StandardCharsets.ISO_8859_1);
        var crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Minimal big-endian NBT reader that only understands chunk sections. */
    private static final class Nbt {
        private final byte[] data;
        /**
         * Read position; reading past the end throws, and paint() catches that and skips the
         * chunk.
         */
        private int at;

        Nbt(byte[] data) { this.data = data; }

        int u1() { return data[at++] & 0xff; }
        int u2() { return u1() << 8 | u1(); }
        /**
         * A big-endian int built from two unsigned 16-bit halves.
         */
        int i4() { return u2() << 16 | u2(); }
        void skip(int bytes) { at += bytes; }

        String string() {
            int length = u2();
            String text = new String(data, at, length, StandardCharsets.UTF_8);
            at += length;
            return text;
        }

        long[] longs() {
            int count = i4();
            long[] values = new long[count];
            ByteBuffer.wrap(data, at, count * 8).asLongBuffer().get(values);
            at += count * 8;
            return values;
        }

        /**
         * Advances past one payload of the given tag type: numbers by fixed size, strings and
         * arrays by their length prefix, lists and compounds recursively. An unknown type aborts
         * the chunk.
         */
        void skipTag(int type) {
            switch (type) {
                case 1 -> at += 1;
                case 2 -> at += 2;
                case 3, 5 -> at += 4;
                case 4, 6 -> at += 8;
                case 8 -> skip(u2());
                case 7 -> skip(i4());
                case 11 -> skip(i4() * 4);
                case 12 -> skip(i4() * 8);
                case 9 -> {
                    int element = u1();
                    int count = i4();
                    for (int i = 0; i < count; i++) skipTag(element);
                }
                case 10 -> {
                    for (int inner; (inner = u1()) != 0; ) {
                        skip(u2());
                        skipTag(inner);
                    }
                }
                default -> throw new IllegalStateException("bad tag " + type);
            }
        }

        /**
         * A list of anything but compounds, including an empty list of element type 0, yields no
         * sections.
         */
        Section[] sections() {
            int element = u1();
            int count = i4();
            if (element != 10) {
                for (int i = 0; i < count; i++) skipTag(element);
                return new Section[0];
            }
            Section[] sections = new Section[count];
            for (int i = 0; i < count; i++) sections[i] = section();
            return sections;
        }

        private Section section() {
            var section = new Section();
            for (int type; (type = u1()) != 0; ) {
                String name = string();
                // Y is a signed byte, so sections below zero keep negative indices.
                if (name.equals("Y") && type == 1) section.y = data[at++];
                else if (name.equals("block_states") && type == 10) blockStates(section);
                else if (name.equals("biomes") && type == 10) biomes(section);
                else skipTag(type);
            }
            return section;
        }

        private void blockStates(Section section) {
            for (int type; (type = u1()) != 0; ) {
                String name = string();
                if (name.equals("palette") && type == 9) {
                    int element = u1();
                    int count = i4();
                    // Palette entries may be plain names or compounds carrying a name; any other
                    // element type aborts the chunk.
                    if (count > 0 && element != 8 && element != 10)
                        throw new IllegalStateException("bad palette");
                    section.palette = new BlockColors.Kind[count];
                    for (int i = 0; i < count; i++)
                        section.palette[i] = BlockColors.block(
                            element == 8 ? string() : blockName());
                } else if (name.equals("data") && type == 12) {
                    section.data = longs();
                } else {
                    skipTag(type);
                }
            }
        }

        /**
         * Takes the string under Name, id or an empty key, and returns air when none is present.
         */
        private String blockName() {
            String name = "air";
            for (int type; (type = u1()) != 0; ) {
                String key = string();
                if ((key.equals("Name") || key.equals("id") || key.isEmpty()) && type == 8)
                    name = string();
                else
                    skipTag(type);
            }
            return name;
        }

        private void biomes(Section section) {
            for (int type; (type = u1()) != 0; ) {
                String name = string();
                if (name.equals("palette") && type == 9) {
                    // The element type byte is discarded, and the entries are read as strings.
                    u1();
                    int count = i4();
                    section.biomes = new String[count];
                    for (int i = 0; i < count; i++) section.biomes[i] = string();
                } else if (name.equals("data") && type == 12) {
                    section.biomeData = longs();
                } else {
                    skipTag(type);
                }
            }
        }
    }
}
