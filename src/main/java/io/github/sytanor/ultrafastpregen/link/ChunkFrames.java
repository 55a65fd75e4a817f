/*
 * Checks chunk and entity frames by reading only a few top-level tags through Nbt.peekFrame rather
 * than the whole frame. isFull tests the generation status. checkChunk and checkEntities compare
 * data version, position and required content against what the caller expects.
 */
package io.github.sytanor.ultrafastpregen.link;

import io.github.sytanor.ultrafastpregen.link.tool.Nbt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

final class ChunkFrames {

    private static final Set<String> CHUNK_TAGS = Set.of("DataVersion", "xPos", "zPos", "Status");
    private static final Set<String> ENTITY_TAGS = Set.of("DataVersion", "Position");

    private ChunkFrames() {
    }

    private static Map<String, Object> peek(ByteBuffer frame, Set<String> tags) throws IOException {
        Map<String, Object> tag = Nbt.peekFrame(frame, tags);
        // A null from peekFrame becomes an IOException with this text, so callers never get a null
        // tag.
        if (tag == null) throw new IOException("a chunk compressed with LZ4");
        return tag;
    }

    static boolean isFull(ByteBuffer frame) throws IOException {
        String status = Nbt.string(peek(frame, CHUNK_TAGS), "Status");
        // Accepts the status with or without the minecraft: namespace; a missing Status reads as
        // null and gives false.
        return "minecraft:full".equals(status) || "full".equals(status);
    }

    // Returns why the frame is not valid chunk data for pos, or null if it is.
    static String checkChunk(ByteBuffer frame, ChunkPos pos, int dataVersion) throws IOException {
        Map<String, Object> tag = peek(frame, CHUNK_TAGS);

        // A missing DataVersion reads as -1, so it fails unless -1 was expected; e.g. version 100
        // checked against 200 returns "data version 100, not 200".
        long version = Nbt.number(tag, "DataVersion", -1L);
        if (version != dataVersion) return "data version " + version + ", not " + dataVersion;

        // A missing coordinate reads as Long.MIN_VALUE, and that number then appears in the
        // returned message.
        long x = Nbt.number(tag, "xPos", Long.MIN_VALUE);
        long z = Nbt.number(tag, "zPos", Long.MIN_VALUE);
        if (x != pos.x || z != pos.z) return "it says it is chunk [" + x + ", " + z + "]";

        if (Nbt.string(tag, "Status") == null) return "no generation status";
        if (!tag.containsKey("sections")) return "no sections";
        return null;
    }

    // Returns why the frame is not valid entity data for pos, or null if it is.
    static String checkEntities(ByteBuffer frame, ChunkPos pos, int dataVersion) throws IOException {
        Map<String, Object> tag = peek(frame, ENTITY_TAGS);

        long version = Nbt.number(tag, "DataVersion", -1L);
        if (version != dataVersion) return "data version " + version + ", not " + dataVersion;

        Object position = tag.get("Position");
        // Position must be an int array of exactly two elements, x then z; a missing tag, another
        // type or another length all count as another chunk.
        boolean here = position instanceof int[] xz
            && xz.length == 2 && xz[0] == pos.x && xz[1] == pos.z;
        if (!here) return "it says it belongs to another chunk";

        if (!tag.containsKey("Entities")) return "no entity list";
        return null;
    }
}
