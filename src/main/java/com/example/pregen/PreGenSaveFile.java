package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * One small file per dimension that records which chunks this mod has
 * already generated. Not Minecraft chunk data; just this mod's receipt.
 *
 * Stored as a bitmap, not a list of coordinates: each region (32x32 chunks)
 * is 1024 "done" bits in 16 longs. On disk, a region with every bit set is
 * written as its key only ("full"); the rest keep their bitmap ("partial").
 *
 * The seed is recorded too, so a record from another world is detected
 * instead of loaded.
 */
final class PreGenSaveFile {
    /** The per-dimension file name. */
    static final String FILE_NAME = "ultrafastpregen.dat";
    /** The old name, still read once so an existing record is never lost. */
    static final String LEGACY_FILE_NAME = "fastpregen.dat";

    /** Format version written to the file. */
    private static final int VERSION = 1;
    /** Longs in one region bitmap (32x32 bits = 1024 bits = 16 longs). */
    private static final int REGION_WORDS = 16;

    private final Path file;
    private final long seed;
    /** Region key -> bitmap of done chunks. */
    private final Long2ObjectMap<long[]> regions = new Long2ObjectOpenHashMap<>();
    /** Chunks recorded by {@link #markEarly}; kept apart from {@link #regions}. */
    private final Long2ObjectMap<long[]> early = new Long2ObjectOpenHashMap<>();
    /** True when the file on disk recorded a DIFFERENT seed; its record was
     *  then not loaded. */
    private final boolean seedChanged;

    // Metadata for the last run
    private boolean hasLastRun;
    private int lastSizeBlocks;
    private ChunkBatchPlan.Shape lastShape = ChunkBatchPlan.Shape.SQUARE;
    private boolean lastStopped;
    /** Automatic resumes counted so far. */
    private int autoResumes;
    // Where the LAST pregen was centred
    private int lastCenterX, lastCenterZ;
    private boolean lastCompleted;

    private PreGenSaveFile(Path file, long seed, boolean seedChanged) {
        this.file = file;
        this.seed = seed;
        this.seedChanged = seedChanged;
    }

    /** The per-dimension save file for this level:
     *  {@code <dimension folder>/data/ultrafastpregen.dat}, resolved from the
     *  world root through the dimension's storage folder. */
    static Path fileFor(ServerLevel level) {
        Path root = level.getServer().getWorldPath(LevelResource.ROOT);
        return DimensionType.getStorageFolder(level.dimension(), root)
                .resolve("data").resolve(FILE_NAME).normalize();
    }

    static PreGenSaveFile load(ServerLevel level) throws IOException {
        Path file = fileFor(level);
        Path legacy = file.resolveSibling(LEGACY_FILE_NAME);
        // The legacy file is renamed only when the new name is absent. If both exist, the legacy
        // one stays in place, and delete() removes both.
        if (Files.notExists(file) && Files.exists(legacy)) {
            Files.move(legacy, file);
        }
        return load(file, level.getSeed());
    }

    /** Core loader. A missing file is NEW (nothing done); one from another
     *  seed is returned empty and flagged. Reading mechanics:
     *  {@link McNbt}. */
    static PreGenSaveFile load(Path file, long seed) throws IOException {
        // Nothing is written here. The file first appears on the first save().
        if (!Files.exists(file)) return new PreGenSaveFile(file, seed, false);

        CompoundTag tag;
        try (InputStream in = Files.newInputStream(file)) {
            tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
        }

        // A foreign record is returned empty. Since save() writes the current seed, the next save
        // replaces that record.
        if (McNbt.longOr(tag, "seed", 0L) != seed) {
            return new PreGenSaveFile(file, seed, true);
        }

        PreGenSaveFile record = new PreGenSaveFile(file, seed, false);
        // Full regions are stored by key only: expand them into all-set bitmaps.
        for (long key : McNbt.longs(tag, "full")) {
            // -1L has all 64 bits set, so 16 such words mark all 1024 chunks of the region done.
            long[] bits = new long[REGION_WORDS];
            Arrays.fill(bits, -1L);
            record.regions.put(key, bits);
        }
        ListTag partial = McNbt.compounds(tag, "partial");
        for (int i = 0; i < partial.size(); i++) {
            CompoundTag entry = McNbt.compound(partial, i);
            long[] bits = McNbt.longs(entry, "chunks");
            // Any other length would break the word indexing in isDone, which expects exactly 16
            // words.
            if (bits.length != REGION_WORDS) continue; // a malformed entry is skipped
            record.regions.put(McNbt.longOr(entry, "region", 0L), bits);
        }
        ListTag earlyRegions = McNbt.compounds(tag, "early");
        for (int i = 0; i < earlyRegions.size(); i++) {
            CompoundTag entry = McNbt.compound(earlyRegions, i);
            long[] bits = McNbt.longs(entry, "chunks");
            if (bits.length == REGION_WORDS) {
                record.early.put(McNbt.longOr(entry, "region", 0L), bits);
            }
        }
        if (tag.contains("last_run")) {
            CompoundTag last = McNbt.compound(tag, "last_run");
            record.hasLastRun = true;
            // Newer files carry size_blocks. Otherwise the older field is scaled up, so a stored 3
            // becomes 3000 blocks.
            record.lastSizeBlocks = last.contains("size_blocks")
                    ? McNbt.intOr(last, "size_blocks", 0)
                    : McNbt.intOr(last, "world_k", 0) * 1000; // older field (in thousands of blocks)
            record.lastCenterX = McNbt.intOr(last, "center_x", 0);
            record.lastCenterZ = McNbt.intOr(last, "center_z", 0);
            record.lastCompleted = McNbt.boolOr(last, "completed", false);
            // Any value but "circle", including a missing one, loads as SQUARE.
            record.lastShape = "circle".equals(McNbt.string(last, "shape", ""))
                    ? ChunkBatchPlan.Shape.CIRCLE : ChunkBatchPlan.Shape.SQUARE;
            record.lastStopped = McNbt.boolOr(last, "stopped", false);
            record.autoResumes = McNbt.intOr(last, "auto_resumes", 0);
        }
        return record;
    }

    /**
     * Deletes this dimension's record, including a file still under the
     * legacy name.
     *
     * @return true if a record existed and is gone
     */
    static boolean delete(ServerLevel level) throws IOException {
        Path file = fileFor(level);
        boolean legacy = Files.deleteIfExists(file.resolveSibling(LEGACY_FILE_NAME));
        // Both files are tried, and the result is true if either of them existed.
        return Files.deleteIfExists(file) | legacy;
    }

    Path file() { return file; }

    /**
     * True when the file on disk was written for a DIFFERENT world seed
     * (a reset/new world); its record was not loaded.
     */
    boolean seedChanged() { return seedChanged; }

    /** True if this chunk is already recorded as generated. */
    synchronized boolean isDone(int chunkX, int chunkZ) {
        // >> 5 is a floor division by 32, so negative chunks land in the right region: chunk -1 is
        // in region -1, not 0.
        long[] bits = regions.get(Mc.pack(chunkX >> 5, chunkZ >> 5));
        int bit = bitIndex(chunkX, chunkZ);
        // bit >>> 6 picks the word (0..15). A long shift uses only the low 6 bits of bit, so 1L <<
        // bit picks the bit inside that word.
        return bits != null && (bits[bit >>> 6] & (1L << bit)) != 0L;
    }

    /** The subset of {@code chunks} already generated: one lock round-trip
     *  for a whole batch. */
    synchronized LongSet doneAmong(long[] chunks) {
        LongSet done = new LongOpenHashSet();
        for (long chunk : chunks) {
            // isDone takes this object's lock again, which a Java monitor allows from the same
            // thread.
            if (isDone(ChunkPos.getX(chunk), ChunkPos.getZ(chunk))) done.add(chunk);
        }
        return done;
    }

    synchronized void markDone(Iterable<ChunkPos> chunks) {
        for (ChunkPos chunk : chunks) {
            // A region's bitmap is created on first use. An absent region means no chunk there is
            // done.
            long[] bits = regions.computeIfAbsent(
                    Mc.pack(Mc.x(chunk) >> 5, Mc.z(chunk) >> 5),
                    key -> new long[REGION_WORDS]);
            int bit = bitIndex(Mc.x(chunk), Mc.z(chunk));
            bits[bit >>> 6] |= 1L << bit;
        }
    }

    /**
     * Records chunks as saved early. They live in {@link #early} only, never
     * {@link #regions}, so they do not count as done.
     */
    synchronized void markEarly(Iterable<ChunkPos> chunks) {
        for (ChunkPos chunk : chunks) {
            long[] bits = early.computeIfAbsent(
                    Mc.pack(Mc.x(chunk) >> 5, Mc.z(chunk) >> 5),
                    key -> new long[REGION_WORDS]);
            int bit = bitIndex(Mc.x(chunk), Mc.z(chunk));
            bits[bit >>> 6] |= 1L << bit;
        }
    }

    /** True if this chunk was recorded by {@link #markEarly}. */
    synchronized boolean savedEarly(int chunkX, int chunkZ) {
        long[] bits = early.get(Mc.pack(chunkX >> 5, chunkZ >> 5));
        int bit = bitIndex(chunkX, chunkZ);
        return bits != null && (bits[bit >>> 6] & (1L << bit)) != 0L;
    }

    /**
     * Forgets every chunk of {@code plan}, in both the done and the early
     * records. Scans only the recorded regions, not the whole area.
     */
    synchronized void forget(ChunkBatchPlan plan) {
        forget(regions, plan);
        forget(early, plan);
    }

    /** Clears the plan's bits in every recorded region; drops the entry if
     *  nothing survives (keeps the map sparse). */
    private static void forget(Long2ObjectMap<long[]> map, ChunkBatchPlan plan) {
        // This walks the stored entries, not the plan's area, so the cost follows what is
        // recorded. Removal goes through the iterator so entries can be dropped mid-scan.
        ObjectIterator<Long2ObjectMap.Entry<long[]>> entries = map.long2ObjectEntrySet().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            int regionX = ChunkPos.getX(entry.getLongKey());
            int regionZ = ChunkPos.getZ(entry.getLongKey());
            long[] bits = entry.getValue();
            for (int lx = 0; lx < 32; lx++) {
                for (int lz = 0; lz < 32; lz++) {
                    // (regionX << 5) | lx rebuilds the absolute chunk coordinate, also for
                    // negatives: region -1 with lx 5 gives -32 | 5 = -27.
                    if (plan.containsChunk((regionX << 5) | lx, (regionZ << 5) | lz)) {
                        // Local 0..31 coordinates give the same index as absolute ones, because
                        // bitIndex keeps only the low 5 bits.
                        int bit = bitIndex(lx, lz);
                        bits[bit >>> 6] &= ~(1L << bit);
                    }
                }
            }
            // An all-zero bitmap is removed, so save() never writes an empty region.
            if (Arrays.stream(bits).allMatch(word -> word == 0L)) entries.remove();
        }
    }

    /** Total recorded done chunks. */
    synchronized long doneChunks() {
        long done = 0;
        for (long[] bits : regions.values()) {
            // A full region adds 1024 here.
            for (long word : bits) done += Long.bitCount(word);
        }
        return done;
    }

    /** Records the last run's area and whether it finished its plan. */
    synchronized void setLastRun(int sizeBlocks, int centerX, int centerZ,
                                 ChunkBatchPlan.Shape shape, boolean completed) {
        // The stop flag and the resume count are left as they are; they have their own setters.
        this.hasLastRun = true;
        this.lastSizeBlocks = sizeBlocks;
        this.lastShape = shape;
        this.lastCenterX = centerX;
        this.lastCenterZ = centerZ;
        this.lastCompleted = completed;
    }

    /** True once a last run has been recorded. */
    synchronized boolean hasLastRun() { return hasLastRun; }

    synchronized int lastSizeBlocks() { return lastSizeBlocks; }
    synchronized ChunkBatchPlan.Shape lastShape() { return lastShape; }
    synchronized boolean lastStopped() { return lastStopped; }
    /** Any later save writes this flag, so it survives a server restart. */
    synchronized void setLastStopped(boolean stopped) { this.lastStopped = stopped; }

    synchronized int autoResumes() { return autoResumes; }
    /** Counts one automatic resume. */
    synchronized void countAutoResume() { autoResumes++; }
    /** Resets the automatic resume count. */
    synchronized void clearAutoResumes() { autoResumes = 0; }
    /** The last centre. */
    synchronized int lastCenterX() { return lastCenterX; }
    synchronized int lastCenterZ() { return lastCenterZ; }
    synchronized boolean lastCompleted() { return lastCompleted; }

    /** Writes the file through a temp file that then replaces the real one,
     *  atomically where the file system supports it, so an interrupted save
     *  never leaves a half-written record. */
    synchronized void save() throws IOException {
        CompoundTag tag = new CompoundTag();
        tag.putInt("version", VERSION);
        tag.putLong("seed", seed);

        // Fully done regions are stored by key only; the rest, one compound
        // per region: key + its 16 bitmap longs.
        LongOpenHashSet full = new LongOpenHashSet();
        ListTag partial = new ListTag();
        for (var entry : regions.long2ObjectEntrySet()) {
            long[] bits = entry.getValue();
            // Only a bitmap with all 16 words at -1 (all 1024 chunks) shrinks to its key. A single
            // missing chunk keeps the whole bitmap.
            if (Arrays.stream(bits).allMatch(word -> word == -1L)) {
                full.add(entry.getLongKey());
                continue;
            }
            CompoundTag region = new CompoundTag();
            region.putLong("region", entry.getLongKey());
            // The clone keeps the written tag off the live bitmap.
            region.put("chunks", new LongArrayTag(bits.clone()));
            partial.add(region);
        }
        tag.put("full", new LongArrayTag(full.toLongArray()));
        tag.put("partial", partial);
        // Early-saved chunks (see markEarly).
        ListTag earlyRegions = new ListTag();
        for (var entry : early.long2ObjectEntrySet()) {
            CompoundTag region = new CompoundTag();
            region.putLong("region", entry.getLongKey());
            // Early regions are always written as bitmaps, even when every bit is set.
            region.put("chunks", new LongArrayTag(entry.getValue().clone()));
            earlyRegions.add(region);
        }
        tag.put("early", earlyRegions);
        if (hasLastRun) {
            CompoundTag last = new CompoundTag();
            last.putInt("size_blocks", lastSizeBlocks);
            // This rounds up, so any size from 1 to 1000 writes 1, and 2500 blocks writes 3.
            last.putInt("world_k", (lastSizeBlocks + 999) / 1000); // older field, in thousands of blocks
            last.putInt("center_x", lastCenterX);
            last.putInt("center_z", lastCenterZ);
            last.putBoolean("completed", lastCompleted);
            last.putString("shape", lastShape == ChunkBatchPlan.Shape.CIRCLE ? "circle" : "square");
            last.putBoolean("stopped", lastStopped);
            last.putInt("auto_resumes", autoResumes);
            tag.put("last_run", last);
        }

        // Creates the data folder if it does not exist yet.
        Files.createDirectories(file.getParent());
        // The temp file sits next to the target on the same file system, which an atomic move
        // needs.
        Path temp = file.resolveSibling(FILE_NAME + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            NbtIo.writeCompressed(tag, out);
        }
        try {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Without atomic support the old file is still replaced, just not in one step.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Bit index of a chunk inside its region's 32x32 bitmap. */
    private static int bitIndex(int chunkX, int chunkZ) {
        // Chunk (33, -1): 33 & 31 = 1 and -1 & 31 = 31, so the index is (1 << 5) | 31 = 63, which
        // is word 0, bit 63. The range is 0..1023.
        return ((chunkX & 31) << 5) | (chunkZ & 31);
    }

}
