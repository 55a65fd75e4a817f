// Stand-in for Minecraft's ScheduledTick (plain behaviour, not the real game).
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/**
 * Lacks Minecraft's tick priority field.
 */
public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick, long subTickOrder) {
}
