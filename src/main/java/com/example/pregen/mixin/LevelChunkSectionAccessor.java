package com.example.pregen.mixin;

import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The section's non-empty and ticking block counts, which the in-memory grid keeps up when it places blocks itself. */
@Mixin(LevelChunkSection.class)
public interface LevelChunkSectionAccessor {

    /**
     * Both counts are shorts. Writes through these setters bypass vanilla bookkeeping, so the
     * caller must keep them matching the section's blocks.
     */
    @Accessor("nonEmptyBlockCount")
    short pregen$getNonEmptyBlockCount();

    @Accessor("nonEmptyBlockCount")
    void pregen$setNonEmptyBlockCount(short count);

    /**
     * This count covers blocks that receive random ticks.
     */
    @Accessor("tickingBlockCount")
    short pregen$getTickingBlockCount();

    @Accessor("tickingBlockCount")
    void pregen$setTickingBlockCount(short count);
}
