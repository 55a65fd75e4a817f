// Stand-in for Minecraft's OreFeature (only the height query its placement makes, not the real game).
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/** Places an ore blob; here only the check before it, which asks the level for each column's ocean floor. */
public class OreFeature {
    /** Whether some column of the blob's square, from (minX, minZ), has its ocean floor at or above minY. */
    public boolean place(WorldGenLevel level, int minX, int minY, int minZ, int width) {
        for (int x = minX; x <= minX + width; x++) {
            for (int z = minZ; z <= minZ + width; z++) {
                // Returns true and places nothing; Minecraft's places the blob and returns whether
                // any ore was set.
                if (minY <= level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z)) return true;
            }
        }
        return false;
    }
}
