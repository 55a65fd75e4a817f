/*
 * Reads and writes a level's stored chunks. Reads go through the IO worker, so a save it still has
 * queued is returned too. A batch of writes runs as one task on the storage's own thread: for each
 * chunk, the queued save or the region file entry is checked, the write rule decides, and the
 * frame either replaces the queued save or goes into the region file. encode and hash turn NBT
 * into a deflate frame or a digest, and findHeldByServer asks the server thread which chunks its
 * chunk map still holds. The storage thread is chosen once in the constructor.
 */
package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.IOWorkerAccessor;
import com.example.pregen.mixin.IOWorkerPendingStoreAccessor;
import com.example.pregen.mixin.RegionFileInvoker;
import com.example.pregen.mixin.RegionFileStorageAccessor;
import com.example.pregen.mixin.SimpleRegionStorageAccessor;

import io.github.sytanor.ultrafastpregen.api.PregenWorlds;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/**
 * Chunk storage of a level: reads stored chunks through its IO worker and writes ready region
 * frames straight into its region files, on the storage's own thread.
 */
final class WorldChunkIO {
    /** The thread that owns a region storage, and the saves it still has queued. */
    interface StorageThread {
        <T> CompletableFuture<T> submit(Supplier<T> task);

        /**
         * This code calls it only inside tasks given to submit, so region files are used on their
         * owning thread.
         */
        RegionFileStorageAccessor storage();

        /** The save queued for this chunk, or null when none is. */
        QueuedSave queued(ChunkPos pos);
    }

    /**
     * A pending save as seen from the storage thread; its methods are called inside a submitted
     * task.
     */
    interface QueuedSave {
        boolean isFullyGenerated();

        /**
         * Replaces the queued data, so the storage's own save later writes the replacement
         * instead.
         */
        void replaceWith(CompoundTag replacement);
    }

    /** A chunk encoded as a region frame. */
    record EncodedChunk(ChunkPos pos, ByteBuffer frame) {
    }

    private final IOWorker worker;
    private final StorageThread thread;

    WorldChunkIO(IOWorker worker) {
        this.worker = worker;
        // C2ME replaces the worker's backend; Minecraft's own worker has none.
        this.thread = hasBackend(worker.getClass()) ? C2meStorage.of(worker) : new Vanilla(worker);
    }

    static WorldChunkIO forLevel(ServerLevel level) {
        return new WorldChunkIO(((SimpleRegionStorageAccessor) level.getChunkSource().chunkMap).pregen$getWorker());
    }

    private static boolean hasBackend(Class<?> type) {
        // Walks the class and each superclass, so an inherited field counts too; only the field
        // name is compared.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (Arrays.stream(c.getDeclaredFields()).anyMatch(field -> field.getName().equals("backend"))) return true;
        }
        return false;
    }

    /** The stored chunk, including a save still queued in the worker. */
    CompletableFuture<Optional<CompoundTag>> load(long packedChunk) {
        return worker.loadAsync(Mc.unpack(packedChunk));
    }

    /** The chunk as a region frame: four length bytes, the compression byte, deflated NBT. */
    static ByteBuffer encode(CompoundTag tag) {
        // The frame is taken only after the try has closed the stream, so the compressed data is
        // complete when it is read.
        var framed = new FramedChunkBuffer(RegionFileVersion.VERSION_DEFLATE.getId());
        try (var stream = new DataOutputStream(FramedChunkBuffer.zlib(framed))) {
            NbtIo.write(tag, stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return framed.frame();
    }

    /** SHA-256 of the chunk's NBT bytes: 32 bytes. */
    static byte[] hash(CompoundTag tag) {
        // Hashes the uncompressed NBT, so two frames compressed differently give the same hash for
        // the same bytes.
        try {
            var bytes = new java.io.ByteArrayOutputStream();
            NbtIo.write(tag, new DataOutputStream(bytes));
            return MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
        } catch (IOException | NoSuchAlgorithmException e) {
            // Every Java runtime must offer SHA-256, and writing to a byte array does not fail, so
            // this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }

    static boolean isFullyGenerated(CompoundTag tag) {
        // A missing Status reads as the empty string and counts as not fully generated; the
        // namespaced form and the bare form both count.
        String status = McNbt.string(tag, "Status", "");
        return status.equals("minecraft:full") || status.equals("full");
    }

    /** The same for a chunk's uncompressed NBT bytes. */
    static boolean isFullyGenerated(byte[] nbt) {
        try {
            return isFullyGenerated(NbtIo.read(new DataInputStream(new ByteArrayInputStream(nbt))));
        } catch (IOException e) {
            // Unreadable bytes count as not fully generated.
            return false;
        }
    }

    /** The chunks the server holds in its chunk map, read on the server thread (inline when on it). */
    static CompletableFuture<? extends LongCollection> findHeldByServer(ServerLevel level, LongArrayList chunks) {
        Supplier<LongArrayList> find = () -> {
            var map = (ChunkMapAccessor) level.getChunkSource().chunkMap;
            LongArrayList held = new LongArrayList();
            for (long chunk : chunks) {
                // A chunk counts as held when the map shows it, is still updating it, or has it
                // waiting to unload.
                if (map.pregen$getVisibleChunk(chunk) != null || map.pregen$getUpdatingChunk(chunk) != null
                        || map.pregen$getPendingUnloads().containsKey(chunk)) held.add(chunk);
            }
            return held;
        };
        var server = level.getServer();
        // On the server thread the chunk map is read at once and the returned future is already
        // complete.
        return server.isSameThread() ? CompletableFuture.completedFuture(find.get()) : server.submit(find);
    }

    /** Writes the frames a pregen made, over whatever is stored. */
    void save(List<EncodedChunk> chunks) throws IOException {
        List<PregenWorlds.ChunkWrite> writes = new ArrayList<>(chunks.size());
        // Every frame is marked fully generated and has no base hash; with a null rule, neither is
        // consulted.
        for (EncodedChunk chunk : chunks) writes.add(new PregenWorlds.ChunkWrite(Mc.pack(chunk.pos()), chunk.frame(), true, null));
        writeFrames(writes, null, false);
    }

    /**
     * Writes the frames the rule allows: ABSENT where nothing is stored, ABSENT_OR_PART_GENERATED
     * also a full chunk over one that is not, ABSENT_OR_UNCHANGED also over a chunk whose hash is the
     * write's base hash; a null rule writes every frame. A dry run only counts.
     */
    PregenWorlds.WriteResult writeFrames(List<PregenWorlds.ChunkWrite> writes, PregenWorlds.WriteRule rule,
                                         boolean dryRun) throws IOException {
        // The whole batch is one task on the storage thread, in order with the worker's own saves;
        // its future goes to PregenWorldsImpl.join.
        return PregenWorldsImpl.join(thread.submit(() -> {
            LongArrayList written = new LongArrayList();
            int replaced = 0;
            int kept = 0;
            try {
                for (PregenWorlds.ChunkWrite write : writes) {
                    // A region file holds 32 by 32 chunks and is named by the chunk position
                    // shifted right by 5: chunk (-1, 40) is in r.-1.1.mca, because the shift
                    // rounds negatives down.
                    ChunkPos pos = Mc.unpack(write.chunk());
                    // A queued save is newer than the file, so when there is one the file is not
                    // read and the queued data decides.
                    QueuedSave queued = thread.queued(pos);
                    // A dry run opens no region file that is not there, so it creates none.
                    RegionFile file = dryRun && !Files.exists(thread.storage().pregen$getFolder()
                            .resolve("r." + (pos.x() >> 5) + "." + (pos.z() >> 5) + ".mca"))
                            ? null : thread.storage().pregen$getRegionFile(pos);
                    CompoundTag stored = null;
                    if (queued == null && file != null) {
                        try (DataInputStream in = file.getChunkDataInputStream(pos)) {
                            // A chunk with no entry in the region file reads as null, the same as
                            // a missing file.
                            stored = in == null ? null : NbtIo.read(in);
                        }
                    }
                    boolean present = queued != null || stored != null;
                    // && binds tighter than ||, so each rule's clause stands alone.
                    // ABSENT_OR_UNCHANGED needs a stored tag and a base hash, so it never writes
                    // over a queued save. With ABSENT_OR_PART_GENERATED, a full write over a
                    // stored chunk whose Status is not full is allowed; over a stored full chunk
                    // it is kept.
                    boolean allowed = rule == null || !present
                            || rule == PregenWorlds.WriteRule.ABSENT_OR_PART_GENERATED && write.fullyGenerated()
                                && !(queued != null ? queued.isFullyGenerated() : isFullyGenerated(stored))
                            || rule == PregenWorlds.WriteRule.ABSENT_OR_UNCHANGED && stored != null
                                && write.baseHash() != null && Arrays.equals(hash(stored), write.baseHash());
                    if (!allowed) {
                        kept++;
                        continue;
                    }
                    // A dry run skips both writes but still counts below, so its numbers match a
                    // real run's. The frame is duplicated so the write leaves the caller's buffer
                    // position alone.
                    if (!dryRun) {
                        // A queued save would overwrite the frame later, so the save itself is replaced.
                        if (queued != null) queued.replaceWith(decode(write.frame()));
                        else ((RegionFileInvoker) file).pregen$write(pos, write.frame().duplicate());
                    }
                    // replaced counts only writes over something present; written lists every
                    // written chunk in order.
                    if (present) replaced++;
                    written.add(write.chunk());
                }
            } catch (IOException e) {
                // A Supplier cannot throw a checked exception, so a read failure leaves the task
                // wrapped.
                throw new UncheckedIOException(e);
            }
            return new PregenWorlds.WriteResult(written.toLongArray(), replaced, kept);
        }));
    }

    /** The NBT inside a deflate frame. */
    private static CompoundTag decode(ByteBuffer frame) throws IOException {
        // Works on a duplicate and reads the length without moving the position, so the caller's
        // buffer stays as it was.
        ByteBuffer data = frame.duplicate();
        int length = data.getInt(data.position());
        // The length includes the compression byte, so a length of 101 leaves a 100-byte payload
        // after the header.
        byte[] payload = new byte[length - 1];
        data.position(data.position() + FramedChunkBuffer.HEADER_BYTES).get(payload);
        try (var in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(payload)))) {
            return NbtIo.read(in);
        }
    }

    /** Minecraft's own worker: its thread, its region storage and its queued saves. */
    private record Vanilla(IOWorker worker) implements StorageThread {
        @Override
        public <T> CompletableFuture<T> submit(Supplier<T> task) {
            return ((IOWorkerAccessor) worker).pregen$submitTask(task);
        }

        @Override
        public RegionFileStorageAccessor storage() {
            return (RegionFileStorageAccessor) ((IOWorkerAccessor) worker).pregen$getStorage();
        }

        @Override
        public QueuedSave queued(ChunkPos pos) {
            // Only writeFrames' task calls this, so the map is read on the worker's own thread.
            Object pending = ((IOWorkerAccessor) worker).pregen$getPendingWrites().get(pos);
            if (pending == null) return null;
            CompoundTag data = ((IOWorkerPendingStoreAccessor) pending).pregen$getData();
            return new QueuedSave() {
                @Override
                public boolean isFullyGenerated() {
                    // The data is null for a save that removes the chunk, and that counts as not
                    // fully generated.
                    return data != null && WorldChunkIO.isFullyGenerated(data);
                }

                @Override
                public void replaceWith(CompoundTag replacement) {
                    // Stores the replacement through the worker for the same position, in place of
                    // the queued data.
                    worker.store(pos, replacement);
                }
            };
        }
    }
}
