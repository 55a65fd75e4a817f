/*
 * Access to the server's world storage: folders, dimensions, facts about the server, separate
 * worlds opened by id, and batch reads and writes of chunk frames in a dimension's chunk or entity
 * store. Fingerprint.compute reads ServerFacts from here. writeChunks takes a WriteRule and a
 * dry-run flag and answers with a WriteResult. Commands are registered by name with a handler that
 * replies through CommandReply.
 */
package io.github.sytanor.ultrafastpregen.api;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public interface PregenWorlds {

    record StoredChunk(long chunk, ByteBuffer frame, byte[] hash, boolean fullyGenerated) {
    }

    record ChunkWrite(long chunk, ByteBuffer frame, boolean fullyGenerated, byte[] baseHash) {
    }

    /**
     * written lists the chunk values themselves, while replaced and kept are only counts.
     */
    record WriteResult(long[] written, int replaced, int kept) {
    }

    enum Store {
        CHUNKS,
        ENTITIES
    }

    enum WriteRule {
        ABSENT,
        ABSENT_OR_PART_GENERATED,
        ABSENT_OR_UNCHANGED
    }

    record DimensionFacts(String generator, String probe) {
    }

    /**
     * Dimension facts are keyed by dimension id; Fingerprint copies all of them, while mods pass
     * through its ignore list first.
     */
    record ServerFacts(
        String minecraft,
        int dataVersion,
        long seed,
        String loader,
        Map<String, String> mods,
        List<String> datapacks,
        Map<String, DimensionFacts> dimensions
    ) {
    }

    boolean serverRunning();

    Path worldFolder();

    Path serverFolder();

    List<String> dimensions();

    Path dimensionFolder(String dimension);

    ServerFacts facts();

    int dataVersion();

    int neighborChunks();

    String openSeparateWorld(String like, String id) throws IOException;

    Path separateWorldFolder(String like, String id);

    void closeSeparateWorld(String id) throws IOException;

    List<StoredChunk> readChunks(String dimension, long[] chunks) throws IOException;

    long[] heldChunks(String dimension, long[] chunks);

    WriteResult writeChunks(String dimension, Store store, List<ChunkWrite> writes,
                            WriteRule rule, boolean dryRun) throws IOException;

    void addCommand(String name, CommandHandler handler);

    interface CommandHandler {

        boolean run(String argument, CommandReply reply);
    }

    /**
     * tell's toOperators flag also shows the text to the server's other operators, and fail is a
     * separate call for reporting a problem.
     */
    interface CommandReply {

        void tell(String text, boolean toOperators);

        void fail(String problem);

        boolean hasPermission(int level);

        String name();
    }
}
