// Stand-in for Minecraft's Entity (plain behaviour, not the real game).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** An entity in a level, kept as the NBT it was loaded from. */
public class Entity {
    private final Level level;
    /**
     * Keeps the saved NBT as it is; the game's entities read it into their own fields.
     */
    private final CompoundTag tag;

    public Entity(Level level, CompoundTag tag) {
        this.level = level;
        this.tag = tag;
    }

}
