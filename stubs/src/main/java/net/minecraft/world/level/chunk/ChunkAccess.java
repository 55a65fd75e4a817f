// Stand-in for Minecraft's ChunkAccess (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;

/** A chunk's sections, heightmaps, block entities and post-processing marks. */
public abstract class ChunkAccess implements LightChunk {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new ConcurrentHashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    protected final ShortList[] postProcessing;
    private volatile boolean isLightCorrect;
    private NoiseChunk noiseChunk;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heights, PalettedContainerFactory factory) {
        this.chunkPos = pos;
        this.levelHeightAccessor = heights;
        this.sections = new LevelChunkSection[heights.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(factory);
        this.postProcessing = new ShortList[sections.length];
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this;
    }

    public abstract ChunkStatus getPersistedStatus();

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        // Outside the height gives plain air here; the game's proto chunk gives void air.
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public BlockState setBlockState(BlockPos pos, BlockState state) {
        return setBlockState(pos, state, 3);
    }

    /** The previous state, or null when nothing changed or the position is outside the chunk's height. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        int index = getSectionIndex(pos.getY());
        // Outside the height returns null here; the game's proto chunk returns void air.
        if (index < 0 || index >= sections.length) return null;
        BlockState previous = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        if (previous == state) return null;
        // A missing heightmap is made unprimed and then only updated; the game's proto chunk
        // primes missing heightmaps from the whole chunk first, and queues a light check once
        // light is initialised.
        for (Heightmap.Types type : getPersistedStatus().heightmapsAfter())
            getOrCreateHeightmapUnprimed(type).update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        return previous;
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        synchronized (heightmaps) {
            // A snapshot copy here; the game returns an unmodifiable live view of the map.
            return new EnumMap<>(heightmaps).entrySet();
        }
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        synchronized (heightmaps) {
            return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
        }
    }

    public void setHeightmap(Heightmap.Types type, long[] data) {
        getOrCreateHeightmapUnprimed(type).setRawData(this, type, data);
    }

    /** Marks a block to be updated once the chunk is in the world. */
    public void markPosForPostProcessing(BlockPos pos) {
        int index = getSectionIndex(pos.getY());
        if (index < 0 || index >= sections.length) return;
        postProcessingAt(index).add((short) (pos.getX() & 15 | (pos.getY() & 15) << 4 | (pos.getZ() & 15) << 8));
    }

    public void addPackedPostProcess(ShortList offsets, int sectionIndex) {
        postProcessingAt(sectionIndex).addAll(offsets);
    }

    private synchronized ShortList postProcessingAt(int index) {
        if (postProcessing[index] == null) postProcessing[index] = new ShortArrayList();
        return postProcessing[index];
    }

    public ShortList[] getPostProcessing() {
        return postProcessing;
    }

    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)), tag);
    }

    public Map<BlockPos, CompoundTag> getBlockEntityNbts() {
        return pendingBlockEntities;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        pendingBlockEntities.remove(blockEntity.getBlockPos());
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        pendingBlockEntities.remove(pos);
        blockEntities.remove(pos);
    }

    /** Positions of block entities, made or still pending as NBT. */
    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> all = new HashSet<>(pendingBlockEntities.keySet());
        all.addAll(blockEntities.keySet());
        return all;
    }

    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, RegistryAccess registries) {
        BlockEntity blockEntity = blockEntities.get(pos);
        if (blockEntity != null) return blockEntity.saveWithFullMetadata(registries);
        CompoundTag pending = pendingBlockEntities.get(pos);
        return pending == null ? null : pending.copy();
    }

    /** The light engine finds the sources in the blocks themselves, so nothing is kept here. */
    public void initializeLightSources() {
    }

    public boolean isLightCorrect() {
        return isLightCorrect;
    }

    public void setLightCorrect(boolean lightCorrect) {
        this.isLightCorrect = lightCorrect;
    }

    /** The chunk's NoiseChunk, made by the factory on first use. */
    public NoiseChunk getOrCreateNoiseChunk(Function<ChunkAccess, NoiseChunk> factory) {
        if (noiseChunk == null) noiseChunk = factory.apply(this);
        return noiseChunk;
    }

    public ProblemReporter.PathElement problemPath() {
        return () -> "chunk " + chunkPos;
    }
}
