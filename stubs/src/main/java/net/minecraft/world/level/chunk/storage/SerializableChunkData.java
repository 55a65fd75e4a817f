// Stand-in for Minecraft's SerializableChunkData (plain behaviour, not the real game).
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.SavedTick;

/**
 * A chunk in its saved NBT form: DataVersion, xPos/yPos/zPos, Status, sections (Y, block_states,
 * biomes), Heightmaps, block_entities, entities, PostProcessing and isLightOn. Scheduled ticks are
 * not saved here.
 */
public final class SerializableChunkData {
    private final CompoundTag tag;
    private final int sectionCount;

    public record PackedTicks(List<SavedTick<Block>> blocks, List<SavedTick<Fluid>> fluids) {
    }

    private SerializableChunkData(CompoundTag tag, int sectionCount) {
        this.tag = tag;
        this.sectionCount = sectionCount;
    }

    /** Throws when a section's blocks cannot be read. */
    public static SerializableChunkData parse(LevelHeightAccessor level, PalettedContainerFactory factory, CompoundTag tag) {
        ListTag sections = tag.getListOrEmpty("sections");
        for (int i = 0; i < sections.size(); i++) {
            CompoundTag section = sections.getCompoundOrEmpty(i);
            if (section.contains("block_states"))
                factory.blockStatesContainerCodec().parse(NbtOps.INSTANCE, section.get("block_states")).result()
                        .orElseThrow(() -> new IllegalStateException("Unreadable blocks in section " + section.getByteOr("Y", (byte) 0)));
        }
        return new SerializableChunkData(tag.copy(), level.getSectionsCount());
    }

    public static SerializableChunkData copyOf(ServerLevel level, ChunkAccess chunk) {
        PalettedContainerFactory factory = level.palettedContainerFactory();
        CompoundTag tag = new CompoundTag();
        tag.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        tag.putInt("xPos", chunk.getPos().x());
        tag.putInt("yPos", chunk.getMinSectionY());
        tag.putInt("zPos", chunk.getPos().z());
        tag.putString("Status", "minecraft:" + chunk.getPersistedStatus().getName());
        tag.putBoolean("isLightOn", chunk.isLightCorrect());
        // No section gets BlockLight or SkyLight arrays, and LastUpdate, InhabitedTime and
        // structures are left out; Minecraft's chunk NBT holds all of these.
        ListTag sections = new ListTag();
        LevelChunkSection[] chunkSections = chunk.getSections();
        for (int i = 0; i < chunkSections.length; i++) {
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) chunk.getSectionYFromSectionIndex(i));
            factory.blockStatesContainerCodec().encodeStart(NbtOps.INSTANCE, chunkSections[i].getStates()).result()
                    .ifPresent(states -> section.put("block_states", states));
            factory.biomeContainerCodec().encodeStart(NbtOps.INSTANCE, chunkSections[i].getBiomes()).result()
                    .ifPresent(biomes -> section.put("biomes", biomes));
            sections.add(section);
        }
        tag.put("sections", sections);
        CompoundTag heightmaps = new CompoundTag();
        for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.getHeightmaps())
            if (chunk.getPersistedStatus().heightmapsAfter().contains(entry.getKey()))
                heightmaps.put(entry.getKey().getSerializationKey(), new LongArrayTag(entry.getValue().getRawData().clone()));
        tag.put("Heightmaps", heightmaps);
        ListTag blockEntities = new ListTag();
        for (BlockPos pos : chunk.getBlockEntitiesPos()) {
            CompoundTag blockEntity = chunk.getBlockEntityNbtForSaving(pos, level.registryAccess());
            if (blockEntity != null) blockEntities.add(blockEntity);
        }
        tag.put("block_entities", blockEntities);
        if (chunk instanceof ProtoChunk proto) {
            ListTag entities = new ListTag();
            synchronized (proto.getEntities()) {
                for (CompoundTag entity : proto.getEntities()) entities.add(entity.copy());
            }
            tag.put("entities", entities);
        }
        ListTag postProcessing = new ListTag();
        for (ShortList offsets : chunk.getPostProcessing()) {
            ListTag list = new ListTag();
            if (offsets != null) for (short offset : offsets) list.add(NbtOps.INSTANCE.createNumeric(offset));
            postProcessing.add(list);
        }
        tag.put("PostProcessing", postProcessing);
        return new SerializableChunkData(tag, chunkSections.length);
    }

    /**
     * Every call returns the same tag, so changes to it show in later calls; Minecraft's write
     * builds a new tag each time.
     */
    public CompoundTag write() {
        return tag;
    }

    public List<CompoundTag> blockEntities() {
        return compounds("block_entities");
    }

    public List<CompoundTag> entities() {
        return compounds("entities");
    }

    private List<CompoundTag> compounds(String key) {
        List<CompoundTag> list = new ArrayList<>();
        for (Tag entry : tag.getListOrEmpty(key)) if (entry instanceof CompoundTag compound) list.add(compound);
        return list;
    }

    /** Packed section offsets per section index; null where a section has none. */
    public ShortList[] postProcessingSections() {
        ShortList[] sections = new ShortList[sectionCount];
        ListTag stored = tag.getListOrEmpty("PostProcessing");
        for (int i = 0; i < Math.min(sectionCount, stored.size()); i++) {
            if (!(stored.get(i) instanceof ListTag offsets) || offsets.isEmpty()) continue;
            ShortList list = sections[i] = new ShortArrayList();
            for (Tag offset : offsets)
                NbtOps.INSTANCE.getNumberValue(offset).result().ifPresent(n -> list.add(n.shortValue()));
        }
        return sections;
    }

    /**
     * Minecraft reads these from block_ticks and fluid_ticks.
     */
    public PackedTicks packedTicks() {
        return new PackedTicks(List.of(), List.of());
    }
}
