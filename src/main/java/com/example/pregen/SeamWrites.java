/*
 * Tracks block writes that land in chunks other than the one being built, and decides per chunk
 * whether they are merged into an already finished chunk, queued until that chunk is generated, or
 * applied to saved chunk NBT. Per-chunk flags (handled, written, generated) are bitsets grouped by
 * 32x32 chunk regions, and queued writes wait in pending; every instance method holds the instance
 * lock. route sorts incoming writes using those flags and a ChunkBatchPlan, then take and
 * applyToGenerating later drain a queue into a ProtoChunk, while applyToSaved and putLight edit
 * serialized chunks. Snapshots of finished chunks (Final) receive merged writes through
 * updateFinal, and pruneFinals discards them once no neighbouring target chunk is still unhandled.
 */
package com.example.pregen;

import com.mojang.serialization.Codec;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

final class SeamWrites {

    /**
     * One block change in world coordinates. applyToSaved and updateFinal skip a write whose
     * current state is not before; blockEntity, when not null, is the NBT placed along with after.
     */
    record Write(int x, int y, int z, BlockState before, BlockState after, CompoundTag blockEntity) {}

    /**
     * Decodes and encodes the block_states compound of a section, both when reading stored chunks
     * and when writing edits back.
     */
    static final Codec<PalettedContainer<BlockState>> BLOCK_STATE_CODEC = Mc.blockStatesCodec();

    /**
     * The switches are volatile so readers that do not hold the instance lock see updates; enabled
     * and joinStoredChunks start true.
     */
    static volatile boolean enabled = true;
    /**
     * Defaults to true; Boolean.parseBoolean yields false for any property value other than
     * "true", ignoring case.
     */
    static volatile boolean importStoredChunks =
            Boolean.parseBoolean(System.getProperty("fastpregen.importStoredChunks", "true"));

    /**
     * Boolean.getBoolean is false unless the system property exists and equals "true", ignoring
     * case.
     */
    static volatile boolean readBackAlways = Boolean.getBoolean("fastpregen.readBackAlways");

    static volatile boolean joinStoredChunks = true;

    /**
     * Queued writes per packed chunk position, in apply order; importStored and putBack insert at
     * the front, route appends at the end.
     */
    private final Long2ObjectOpenHashMap<List<Write>> pending = new Long2ObjectOpenHashMap<>();

    /**
     * Chunks this run has processed; the map holds one 1024-bit block per 32x32 chunk region, see
     * set.
     */
    private final Map<Long, long[]> handled = new HashMap<>();

    /**
     * Chunks whose blocks are already fixed, either generated here or joined from storage; route
     * merges writes for these instead of queueing them.
     */
    private final Map<Long, long[]> written = new HashMap<>();

    /**
     * Chunks generated here that keptByServer has not yet cleared.
     */
    private final Map<Long, long[]> generated = new HashMap<>();

    /**
     * Snapshot of a finished chunk: one container per section counted up from minSection, raw
     * heightmap words, and the writes updateFinal later applied to it.
     */
    record Final(PalettedContainer<BlockState>[] states, Map<Heightmap.Types, long[]> heightmaps,
            List<Write> merged) {}

    private final Map<Long, Final> finals = new HashMap<>();

    private final LongOpenHashSet storedRead = new LongOpenHashSet();

    /**
     * Bottom section of the most recently kept snapshot; updateFinal uses this single value for
     * every snapshot.
     */
    private int minSection;
    /**
     * Writes removed by take minus writes returned through putBack.
     */
    private long carried;
    private long mergedBack;
    private long joinedExisting;
    private long importedWrites;
    private long borderChunksSaved;
    private long ringChunksSaved;
    private long continuedChunks;
    private long relitChunks;

    /**
     * Only per-run state is cleared; the counters keep accumulating across runs.
     */
    synchronized void forgetRun() {
        pending.clear();
        handled.clear();
        written.clear();
        generated.clear();
        finals.clear();
        storedRead.clear();
    }

    /**
     * handled is always set, while written and generated are set only for chunks generated here,
     * so a handled chunk not generated here is neither merged into nor reported as generated.
     */
    synchronized void markHandled(long pos, boolean generatedHere) {
        set(handled, pos);
        if (generatedHere) {
            set(written, pos);
            set(generated, pos);
        }
    }

    /**
     * Only the generated bit is cleared: the chunk stays in written, so route still merges into
     * it, but isGenerated and intoGenerated stop reporting it.
     */
    synchronized void keptByServer(Iterable<Long> chunks) {
        for (long pos : chunks) {
            clear(generated, pos);
        }
    }

    synchronized boolean isGenerated(long pos) {
        return isSet(generated, pos);
    }

    /**
     * Returns a new map holding only the groups whose chunk still has its generated bit; the input
     * map is not modified.
     */
    synchronized Map<Long, List<Write>> intoGenerated(Map<Long, List<Write>> grouped) {
        Map<Long, List<Write>> kept = new HashMap<>();
        for (Map.Entry<Long, List<Write>> entry : grouped.entrySet()) {
            if (isSet(generated, entry.getKey())) {
                kept.put(entry.getKey(), entry.getValue());
            }
        }
        return kept;
    }

    /**
     * A chunk joined from storage counts as written so later writes merge into it, yet it is not
     * marked handled or generated.
     */
    synchronized void markExisting(long pos) {
        set(written, pos);
        joinedExisting++;
    }

    synchronized boolean isHandled(long pos) {
        return isSet(handled, pos);
    }

    synchronized boolean isMergeable(long pos) {
        return isSet(written, pos);
    }

    synchronized boolean storedWasRead(long pos) {
        return storedRead.contains(pos);
    }

    synchronized void markStoredRead(long pos) {
        storedRead.add(pos);
    }

    synchronized void countBorderSaved(int chunks) {
        borderChunksSaved += chunks;
    }

    synchronized void countRingSaved(int chunks) {
        ringChunksSaved += chunks;
    }

    synchronized long ringChunksSaved() {
        return ringChunksSaved;
    }

    synchronized void countContinued() {
        continuedChunks++;
    }

    synchronized void countRelit(int chunks) {
        relitChunks += chunks;
    }

    synchronized long relit() {
        return relitChunks;
    }

    synchronized long continued() {
        return continuedChunks;
    }

    /**
     * Stored writes go in front of anything already queued, so writes routed later apply on top of
     * them; an empty list returns early and creates no queue entry.
     */
    synchronized void importStored(long pos, List<Write> extracted) {
        if (extracted.isEmpty()) {
            return;
        }
        pending.computeIfAbsent(pos, p -> new ArrayList<>()).addAll(0, extracted);
        importedWrites += extracted.size();
    }

    /**
     * Returns a copy so the caller can read it outside the lock; the queue itself is left in
     * place.
     */
    synchronized List<Write> peek(long pos) {
        List<Write> writes = pending.get(pos);
        return writes == null ? List.of() : List.copyOf(writes);
    }

    synchronized boolean hasPending(long pos) {
        List<Write> writes = pending.get(pos);
        return writes != null && !writes.isEmpty();
    }

    /**
     * For each chunk: written chunks have their writes returned for merging, counted and applied
     * to any snapshot; otherwise they are queued only if the chunk is still to be streamed, and a
     * chunk that is neither written nor a stream target has its writes neither returned nor
     * queued.
     */
    synchronized Map<Long, List<Write>> route(Map<Long, List<Write>> grouped, ChunkBatchPlan plan,
            LongPredicate readByServer) {
        Map<Long, List<Write>> changed = new HashMap<>();
        for (Map.Entry<Long, List<Write>> entry : grouped.entrySet()) {
            long pos = entry.getKey();
            if (isSet(written, pos)) {
                changed.put(pos, entry.getValue());
                mergedBack += entry.getValue().size();
                updateFinal(pos, entry.getValue());
                continue;
            }
            int cx = ChunkPos.getX(pos);
            int cz = ChunkPos.getZ(pos);
            // A chunk the plan generates is a target until it is handled; a chunk outside the plan
            // is a target until the server has read it. For example, a handled plan chunk that is
            // not written yields false here.
            boolean streamTarget = plan.generates(cx, cz)
                    ? !isSet(handled, pos)
                    : !readByServer.test(pos);
            if (streamTarget) {
                pending.computeIfAbsent(pos, p -> new ArrayList<>()).addAll(entry.getValue());
            }
        }
        return changed;
    }

    /**
     * Copies every section and clones every heightmap array, so later edits to the live chunk do
     * not reach the snapshot, and updateFinal edits to the snapshot do not reach the chunk.
     */
    synchronized void keepFinal(long pos, ChunkAccess chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        PalettedContainer<BlockState>[] states = new PalettedContainer[sections.length];
        for (int i = 0; i < sections.length; i++) {
            states[i] = writableCopy(sections[i].getStates());
        }
        Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.getHeightmaps()) {
            heightmaps.put(entry.getKey(), entry.getValue().getRawData().clone());
        }
        finals.put(pos, new Final(states, heightmaps, new ArrayList<>()));
        minSection = chunk.getMinSectionY();
    }

    /**
     * The given snapshot is stored as-is, without copying.
     */
    synchronized void keepFinal(long pos, Final stored, int bottomSection) {
        finals.put(pos, stored);
        minSection = bottomSection;
    }

    /**
     * DataVersion must be present and equal Mc.dataVersion(); a missing key fails before the
     * default 0 is read.
     */
    private static boolean currentVersion(CompoundTag root) {
        return root.contains("DataVersion") && McNbt.intOr(root, "DataVersion", 0) == Mc.dataVersion();
    }

    /**
     * Gives null for a chunk from another data version or one without a Status tag.
     */
    static ChunkStatus storedStatus(CompoundTag root) {
        if (!currentVersion(root) || !root.contains("Status")) {
            return null;
        }
        return ChunkStatus.byName(McNbt.string(root, "Status", ""));
    }

    static Final finalFromStored(CompoundTag stored, int bottomSection, int sectionCount) {
        return finalFromStored(stored, bottomSection, sectionCount, ChunkStatus.FULL);
    }

    /**
     * Yields null when the status is unknown or earlier than minimum, or when any present
     * block_states fails to parse.
     */
    static Final finalFromStored(CompoundTag stored, int bottomSection, int sectionCount, ChunkStatus minimum) {
        ChunkStatus status = storedStatus(stored);
        if (status == null || !status.isOrAfter(minimum)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        PalettedContainer<BlockState>[] states = new PalettedContainer[sectionCount];
        ListTag sections = McNbt.compounds(stored, "sections");
        for (int index = 0; index < sections.size(); index++) {
            CompoundTag section = McNbt.compound(sections, index);
            // Converts section Y to an array slot: with bottomSection -4, Y -4 is slot 0, and any
            // Y outside 0 to sectionCount-1 after the subtraction is skipped.
            int i = McNbt.byteOr(section, "Y", (byte) 0) - bottomSection;
            if (i < 0 || i >= sectionCount || !section.contains("block_states")) {
                continue;
            }
            PalettedContainer<BlockState> container = BLOCK_STATE_CODEC
                    .parse(NbtOps.INSTANCE, McNbt.compound(section, "block_states")).result().orElse(null);
            // A single unreadable section rejects the whole chunk rather than leaving a gap.
            if (container == null) {
                return null;
            }
            states[i] = writableCopy(container);
        }
        // Sections absent from the NBT become empty containers, so every slot is non-null for
        // updateFinal.
        for (int i = 0; i < sectionCount; i++) {
            if (states[i] == null) {
                states[i] = Mc.emptyBlockStates();
            }
        }
        // Only heightmap types stored under their serialization key are kept; others stay absent
        // from the map.
        Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
        CompoundTag storedHeightmaps = McNbt.compound(stored, "Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (storedHeightmaps.contains(type.getSerializationKey())) {
                heightmaps.put(type, McNbt.longs(storedHeightmaps, type.getSerializationKey()));
            }
        }
        return new Final(states, heightmaps, new ArrayList<>());
    }

    /**
     * Applies only to a stored chunk whose status is exactly CARVERS, not later ones. Each
     * position where the stored state differs from the fresh ProtoChunk becomes a write whose
     * before is the fresh state and whose after is the stored one.
     */
    static List<Write> diffStored(CompoundTag root, ProtoChunk fresh) {
        if (storedStatus(root) != ChunkStatus.CARVERS) {
            return List.of();
        }
        int baseX = fresh.getPos().getMinBlockX();
        int baseZ = fresh.getPos().getMinBlockZ();
        // Stored block entities are indexed by packed block position for lookup per write; when
        // two share a position, the later one wins.
        Map<Long, CompoundTag> blockEntities = new HashMap<>();
        ListTag storedBlockEntities = McNbt.compounds(root, "block_entities");
        for (int i = 0; i < storedBlockEntities.size(); i++) {
            CompoundTag entity = McNbt.compound(storedBlockEntities, i);
            blockEntities.put(BlockPos.asLong(
                    McNbt.intOr(entity, "x", 0),
                    McNbt.intOr(entity, "y", 0),
                    McNbt.intOr(entity, "z", 0)), entity);
        }
        List<Write> writes = new ArrayList<>();
        LevelChunkSection[] ours = fresh.getSections();
        ListTag sections = McNbt.compounds(root, "sections");
        for (int index = 0; index < sections.size(); index++) {
            CompoundTag section = McNbt.compound(sections, index);
            int sectionY = McNbt.byteOr(section, "Y", (byte) 0);
            int slot = fresh.getSectionIndexFromSectionY(sectionY);
            // Sections outside the fresh chunk's range are skipped, and a section that fails to
            // parse is skipped too, unlike finalFromStored, which rejects the whole chunk.
            if (slot < 0 || slot >= ours.length || !section.contains("block_states")) {
                continue;
            }
            PalettedContainer<BlockState> stored = BLOCK_STATE_CODEC
                    .parse(NbtOps.INSTANCE, McNbt.compound(section, "block_states")).result().orElse(null);
            if (stored == null) {
                continue;
            }
            var local = ours[slot].getStates();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState after = stored.get(x, y, z);
                        BlockState before = local.get(x, y, z);
                        // BlockState instances are shared per state, so identity comparison
                        // detects a change.
                        if (after == before) {
                            continue;
                        }
                        int blockX = baseX + x;
                        // Section Y scales to block Y by shifting left 4: section -4 with local y
                        // 3 gives block Y -61.
                        int blockY = (sectionY << 4) + y;
                        int blockZ = baseZ + z;
                        // Block entity NBT is attached only when the stored state carries a block
                        // entity; the lookup may still find nothing and leave it null.
                        CompoundTag blockEntity = after.hasBlockEntity()
                                ? blockEntities.get(BlockPos.asLong(blockX, blockY, blockZ))
                                : null;
                        writes.add(new Write(blockX, blockY, blockZ, before, after, blockEntity));
                    }
                }
            }
        }
        return writes;
    }

    /**
     * Builds a new container from Mc.emptyBlockStates() and copies only non-air positions into it,
     * so the result can be edited without touching the source.
     */
    static PalettedContainer<BlockState> writableCopy(PalettedContainer<BlockState> source) {
        BlockState air = Blocks.AIR.defaultBlockState();
        PalettedContainer<BlockState> target = Mc.emptyBlockStates();
        // When maybeHas reports no non-air state, the empty container is returned without scanning
        // all 4096 positions.
        if (!source.maybeHas(state -> state != air)) {
            return target;
        }
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = source.get(x, y, z);
                    if (state != air) {
                        target.getAndSetUnchecked(x, y, z, state);
                    }
                }
            }
        }
        return target;
    }

    synchronized Final finalOf(long pos) {
        return finals.get(pos);
    }

    /**
     * Checks the eight surrounding chunks; true as soon as one is in the plan and not yet handled.
     */
    synchronized boolean hasUnhandledNeighbor(long pos, ChunkBatchPlan plan) {
        int cx = ChunkPos.getX(pos);
        int cz = ChunkPos.getZ(pos);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                if (plan.generates(cx + dx, cz + dz) && !isSet(handled, Mc.pack(cx + dx, cz + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A snapshot is dropped once settled. A queue for a chunk outside the plan is discarded,
     * writes included, once all adjacent plan chunks are handled; queues for plan chunks remain
     * until taken.
     */
    synchronized void pruneFinals(ChunkBatchPlan plan) {
        finals.keySet().removeIf(pos -> settled(pos, plan));
        pending.keySet().removeIf(pos -> !plan.generates(ChunkPos.getX(pos), ChunkPos.getZ(pos))
                && !hasUnhandledNeighbor(pos, plan));
    }

    /**
     * Settled means the chunk is outside the plan or already handled, and no adjacent plan chunk
     * is unhandled. For example, a handled chunk whose east neighbour is in the plan but unhandled
     * is not settled.
     */
    private boolean settled(long pos, ChunkBatchPlan plan) {
        boolean target = plan.generates(ChunkPos.getX(pos), ChunkPos.getZ(pos));
        return (!target || isSet(handled, pos)) && !hasUnhandledNeighbor(pos, plan);
    }

    synchronized int keptFinals() {
        return finals.size();
    }

    /**
     * Returns writes taken earlier to the front of the queue, restoring their order ahead of newer
     * ones, and subtracts them from the carried count.
     */
    synchronized void putBack(long pos, List<Write> extracted) {
        if (extracted.isEmpty()) {
            return;
        }
        pending.computeIfAbsent(pos, p -> new ArrayList<>()).addAll(0, extracted);
        carried -= extracted.size();
    }

    /**
     * Removes the whole queue for the chunk, so a second call returns an empty list until more
     * writes arrive.
     */
    synchronized List<Write> take(long pos) {
        List<Write> owed = pending.remove(pos);
        if (owed == null) {
            return List.of();
        }
        carried += owed.size();
        return owed;
    }

    synchronized long carriedForward() {
        return carried;
    }

    synchronized long mergedBack() {
        return mergedBack;
    }

    synchronized int pendingChunks() {
        return pending.size();
    }

    synchronized long joinedExisting() {
        return joinedExisting;
    }

    synchronized long importedWrites() {
        return importedWrites;
    }

    synchronized long borderChunksSaved() {
        return borderChunksSaved;
    }

    /**
     * Each after state is placed without checking before. Block entity NBT is copied so the stored
     * Write keeps its own tag.
     */
    static void applyToGenerating(ProtoChunk target, List<Write> writes) {
        var pos = new BlockPos.MutableBlockPos();
        for (Write write : writes) {
            pos.set(write.x(), write.y(), write.z());
            McBlocks.set(target, pos, write.after());
            if (!write.after().getFluidState().isEmpty()) {
                // Fluids get a post-processing mark so they are updated later.
                MinecraftVersion.markPosForPostProcessing(target, pos.immutable());
            }
            if (write.blockEntity() != null) {
                target.setBlockEntityNbt(write.blockEntity().copy());
            }
        }
    }

    /**
     * Edits a serialized chunk in place and returns whether any write took effect; on false, root
     * is left unchanged.
     */
    static boolean applyToSaved(CompoundTag root, List<Write> writes) {
        ListTag sections = McNbt.compounds(root, "sections");
        Map<Integer, CompoundTag> byY = new HashMap<>();
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = McNbt.compound(sections, i);
            // Sections are keyed by their Y byte widened to int; if two share a Y, the later one
            // wins.
            byY.put((int) McNbt.byteOr(section, "Y", (byte) 0), section);
        }

        Map<Integer, PalettedContainer<BlockState>> containers = new HashMap<>();
        ListTag blockEntities = McNbt.compounds(root, "block_entities");
        boolean changed = false;

        for (Write write : writes) {
            // World Y selects the section and the local coordinate: Y -61 gives section -4 and
            // local y 3, since -61 & 15 is 3.
            int y = write.y() >> 4;
            CompoundTag section = byY.get(y);
            if (section == null || !section.contains("block_states")) {
                continue;
            }
            // Each section's block_states is decoded at most once when parsing succeeds, so
            // several writes to one section share a container.
            PalettedContainer<BlockState> container = containers.computeIfAbsent(y,
                    key -> BLOCK_STATE_CODEC.parse(NbtOps.INSTANCE, McNbt.compound(section, "block_states"))
                            .result().orElse(null));
            if (container == null) {
                continue;
            }
            int lx = write.x() & 15;
            int ly = write.y() & 15;
            int lz = write.z() & 15;
            // A write is skipped when the saved block is no longer the expected before state, so
            // conflicting edits are not overwritten.
            if (container.get(lx, ly, lz) != write.before()) {
                continue;
            }
            container.getAndSetUnchecked(lx, ly, lz, write.after());
            // Any existing entries at the position are removed first, even when the write has no
            // block entity, so a replaced block does not keep a stale block entity and at most one
            // new entry is added.
            removeBlockEntity(blockEntities, write.x(), write.y(), write.z());
            if (write.blockEntity() != null) {
                blockEntities.add(write.blockEntity().copy());
            }
            changed = true;
        }

        if (!changed) {
            return false;
        }
        for (Map.Entry<Integer, PalettedContainer<BlockState>> entry : containers.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // Decoded sections are encoded back into their section tags; if encoding fails, that
            // section keeps its old NBT.
            BLOCK_STATE_CODEC.encodeStart(NbtOps.INSTANCE, entry.getValue()).result()
                    .ifPresent(encoded -> byY.get(entry.getKey()).put("block_states", encoded));
        }
        root.put("block_entities", blockEntities);
        // Heightmaps kept after worldgen no longer match the edited blocks, so they are dropped.
        CompoundTag heightmaps = McNbt.compound(root, "Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (type.keepAfterWorldgen()) {
                heightmaps.remove(type.getSerializationKey());
            }
        }
        root.put("Heightmaps", heightmaps);
        // Marks the chunk's light as not computed, since the block edits may have changed it.
        root.putBoolean("isLightOn", false);
        return true;
    }

    /**
     * Writes computed light layers into a serialized chunk, indexed from bottomSection. Without
     * keepBrighter, all stored light is removed first and replaced; with it, stored and computed
     * values are merged, and a missing sky layer is created only when lightSky is set.
     */
    static boolean putLight(CompoundTag root, DataLayer[] blockLight, DataLayer[] skyLight,
            int bottomSection, boolean keepBrighter, boolean lightSky) {
        ListTag sections = McNbt.compounds(root, "sections");
        Map<Integer, CompoundTag> byY = new HashMap<>();
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = McNbt.compound(sections, i);
            byY.put((int) McNbt.byteOr(section, "Y", (byte) 0), section);
        }
        boolean changed = false;
        if (!keepBrighter) {
            for (CompoundTag section : byY.values()) {
                if (section.contains("BlockLight")) {
                    section.remove("BlockLight");
                    changed = true;
                }
                if (section.contains("SkyLight")) {
                    section.remove("SkyLight");
                    changed = true;
                }
            }
        }
        // The layer count comes from blockLight when present, otherwise from skyLight; with
        // neither, no layers are written.
        int count = blockLight != null ? blockLight.length : skyLight != null ? skyLight.length : 0;
        boolean addedSection = false;
        for (int i = 0; i < count; i++) {
            int y = bottomSection + i;
            int before = sections.size();
            changed |= putLayer(sections, byY, y, "BlockLight",
                    blockLight == null ? null : blockLight[i], keepBrighter, false);
            changed |= putLayer(sections, byY, y, "SkyLight",
                    skyLight == null ? null : skyLight[i], keepBrighter, lightSky);
            // Any section appended by putLayer grows the list, and the list is then stored back
            // into root.
            addedSection |= sections.size() != before;
        }
        if (addedSection) {
            root.put("sections", sections);
        }
        return changed;
    }

    /**
     * Returns whether the section tag changed. A null or empty layer writes nothing.
     */
    private static boolean putLayer(ListTag sections, Map<Integer, CompoundTag> byY, int y,
            String key, DataLayer layer, boolean keepBrighter, boolean createIfAbsent) {
        if (layer == null || layer.isEmpty()) {
            return false;
        }
        byte[] fresh = layer.getData();
        CompoundTag section = byY.get(y);
        byte[] existing = section == null ? null : McNbt.bytes(section, key);
        // Merging requires both arrays to have the same length; when the merge equals the stored
        // data, nothing is written and false is returned.
        if (keepBrighter && existing != null && existing.length == fresh.length) {
            // Keep the brighter of the stored and the computed light per position.
            byte[] next = GridLight.brighter(existing, fresh);
            if (Arrays.equals(next, existing)) {
                return false;
            }
            section.putByteArray(key, next);
            return true;
        }
        if (keepBrighter && !createIfAbsent) {
            // Unless it is to be created, a layer missing from the stored section is left missing.
            return false;
        }
        // A missing section is created with its Y and registered in both the list and byY, so the
        // second layer at the same Y reuses it.
        if (section == null) {
            section = new CompoundTag();
            section.putByte("Y", (byte) y);
            sections.add(section);
            byY.put(y, section);
        }
        // The layer's bytes are cloned so the tag does not share the array with the DataLayer.
        section.putByteArray(key, fresh.clone());
        return true;
    }

    /**
     * Applies merged writes to the chunk's snapshot, if one is kept, using the same before check
     * as applyToSaved, and records each write that took effect.
     */
    private void updateFinal(long pos, List<Write> applied) {
        Final result = finals.get(pos);
        if (result == null) {
            return;
        }
        PalettedContainer<BlockState>[] states = result.states();
        for (Write write : applied) {
            // With minSection -4, block Y -61 falls in section -4 and slot 0; writes above or
            // below the snapshot are skipped.
            int i = (write.y() >> 4) - minSection;
            if (i < 0 || i >= states.length) {
                continue;
            }
            int lx = write.x() & 15;
            int ly = write.y() & 15;
            int lz = write.z() & 15;
            if (states[i].get(lx, ly, lz) != write.before()) {
                continue;
            }
            states[i].getAndSetUnchecked(lx, ly, lz, write.after());
            result.merged().add(write);
        }
    }

    /**
     * Walks backwards so that removing an entry does not skip the next one; every entry at the
     * position is removed.
     */
    private static void removeBlockEntity(ListTag blockEntities, int x, int y, int z) {
        for (int i = blockEntities.size() - 1; i >= 0; i--) {
            CompoundTag blockEntity = McNbt.compound(blockEntities, i);
            if (McNbt.intOr(blockEntity, "x", 0) == x && McNbt.intOr(blockEntity, "y", 0) == y
                    && McNbt.intOr(blockEntity, "z", 0) == z) {
                blockEntities.remove(i);
            }
        }
    }

    /**
     * Each 32x32 chunk region owns 16 longs, one bit per chunk. For chunk (33, -1): region key
     * Mc.pack(1, -1), since shifts round down, and bit 1*32+31 = 63, which is word 0, bit 63.
     */
    private static void set(Map<Long, long[]> bits, long pos) {
        int cx = ChunkPos.getX(pos);
        int cz = ChunkPos.getZ(pos);
        int bit = (cx & 31) * 32 + (cz & 31);
        bits.computeIfAbsent(Mc.pack(cx >> 5, cz >> 5), k -> new long[16])[bit >>> 6] |= 1L << bit;
    }

    /**
     * A region never set has no array, and nothing needs clearing.
     */
    private static void clear(Map<Long, long[]> bits, long pos) {
        int cx = ChunkPos.getX(pos);
        int cz = ChunkPos.getZ(pos);
        long[] region = bits.get(Mc.pack(cx >> 5, cz >> 5));
        int bit = (cx & 31) * 32 + (cz & 31);
        if (region != null) {
            region[bit >>> 6] &= ~(1L << bit);
        }
    }

    /**
     * A region with no array means the bit was never set; 1L << bit uses only the low six bits of
     * bit, which matches the word picked by bit >>> 6.
     */
    private static boolean isSet(Map<Long, long[]> bits, long pos) {
        int cx = ChunkPos.getX(pos);
        int cz = ChunkPos.getZ(pos);
        long[] region = bits.get(Mc.pack(cx >> 5, cz >> 5));
        int bit = (cx & 31) * 32 + (cz & 31);
        return region != null && (region[bit >>> 6] & (1L << bit)) != 0;
    }
}
