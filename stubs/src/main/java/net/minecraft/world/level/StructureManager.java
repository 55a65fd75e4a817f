// Stand-in for Minecraft's StructureManager (plain behaviour, not the real game).
package net.minecraft.world.level;

import net.minecraft.server.level.WorldGenRegion;

/** Structure lookups for one level or one generation region. */
public class StructureManager {
    private final BlockGetter level;

    public StructureManager(BlockGetter level) {
        this.level = level;
    }

    /**
     * No check here; the game throws when the region belongs to another level.
     */
    public StructureManager forWorldGenRegion(WorldGenRegion region) {
        return new StructureManager(region);
    }
}
