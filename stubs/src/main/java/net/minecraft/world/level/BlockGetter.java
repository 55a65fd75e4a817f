// Stand-in for Minecraft's BlockGetter (plain behaviour, not the real game).
package net.minecraft.world.level;

public interface BlockGetter extends LevelHeightAccessor {
}
