// Stand-in for Minecraft's ProtoChunk (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.ProtoChunkTicks;

/** A chunk still being generated: its status, entities (as NBT) and scheduled ticks. */
public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;
    private final List<CompoundTag> entities = Collections.synchronizedList(new ArrayList<>());
    private final ProtoChunkTicks<Block> blockTicks = new ProtoChunkTicks<>();
    private final ProtoChunkTicks<Fluid> fluidTicks = new ProtoChunkTicks<>();
    private volatile LevelLightEngine lightEngine;

    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heights,
                      PalettedContainerFactory factory, BlendingData blendingData) {
        // Drops upgradeData and blendingData, which Minecraft's ProtoChunk hands to ChunkAccess to
        // keep.
        super(pos, heights, factory);
    }

    @Override
    public ChunkStatus getPersistedStatus() {
        return status;
    }

    /**
     * Only stores the status; Minecraft's ProtoChunk also marks the chunk unsaved.
     */
    public void setPersistedStatus(ChunkStatus status) {
        this.status = status;
    }

    public void addEntity(CompoundTag entity) {
        entities.add(entity);
    }

    public List<CompoundTag> getEntities() {
        return entities;
    }

    public ProtoChunkTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public ProtoChunkTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    public void setLightEngine(LevelLightEngine lightEngine) {
        this.lightEngine = lightEngine;
    }
}
