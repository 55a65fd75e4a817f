// Stand-in for Minecraft's NoiseSettings (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;

/** The noise range in blocks and the cell size. */
public record NoiseSettings(int minY, int height, int cellWidth, int cellHeight) {
    /**
     * Returns the stored width as it is; Minecraft stores noise size in quarts and converts it to
     * blocks here.
     */
    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    /** The part of this range inside the accessor's build height. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor heightAccessor) {
        int min = Math.max(minY, heightAccessor.getMinY());
        int max = Math.min(minY + height, heightAccessor.getMinY() + heightAccessor.getHeight());
        return new NoiseSettings(min, max - min, cellWidth, cellHeight);
    }
}
