// Stand-in for Minecraft's SavedTick (plain behaviour, not the real game).
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** A stored scheduled tick: what, where, and in how many game ticks. */
public record SavedTick<T>(T type, BlockPos pos, int delay) {
    /**
     * Drops the tick priority Minecraft's SavedTick keeps.
     */
    public ScheduledTick<T> unpack(long gameTime, long subTickOrder) {
        return new ScheduledTick<>(type, pos, gameTime + delay, subTickOrder);
    }
}
