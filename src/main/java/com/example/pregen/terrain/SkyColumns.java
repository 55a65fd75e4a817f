package com.example.pregen.terrain;

import com.example.pregen.mixin.NoiseChunkAccessor;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

/**
 * The sky part of each cell column of a chunk, worked out before any corner is computed: from the
 * top down, cells whose density is proven non-positive from Y alone (what interpolators interpolate
 * bounded over the cell) and that the aquifer proves air. Those cells are filled as air without
 * corners, so the corner columns only compute the levels below.
 */
public final class SkyColumns {
    /** Set fastpregen.skyColumns=false to disable. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.skyColumns", "true"));
    /** With -Dfastpregen.verifySky=true sky cells are still computed, and those not proven air are counted in FAILED. */
    public static final boolean VERIFY = Boolean.getBoolean("fastpregen.verifySky");

    public static final LongAdder CELLS = new LongAdder();
    /** Corner levels not computed. */
    public static final LongAdder CORNERS = new LongAdder();
    public static final LongAdder FAILED = new LongAdder();

    /** Levels to compute per corner column, indexed cornerX * (cellsPerAxis + 1) + cornerZ. */
    public final int[] exactLevels;
    /** Per cell column (cellX * cellsPerAxis + cellZ), the lowest cellY from which every cell is air. */
    public final int[] skyFrom;

    private SkyColumns(int[] exactLevels, int[] skyFrom) {
        this.exactLevels = exactLevels;
        this.skyFrom = skyFrom;
    }

    public static SkyColumns of(NoiseChunkAccessor access, NoiseChunkCells cells, DensityBounds bounds,
                                AquiferAirProof airProof, int minBlockX, int minBlockZ, int minCellY, int cellCountY,
                                int cellsPerAxis, int cellWidth, int cellHeight) {
        int[] skyFrom = new int[cellsPerAxis * cellsPerAxis];
        Arrays.fill(skyFrom, cellCountY);
        int open = skyFrom.length;
        for (int cellY = cellCountY - 1; cellY >= 0 && open > 0; cellY--) {
            int minY = (minCellY + cellY) * cellHeight;
            bounds.evaluateWithoutCorners(minY, cellHeight);
            if (!bounds.allNonPositive()) break;
            for (int column = 0; column < skyFrom.length; column++) {
                // A column stays open only while every cell above was sky.
                if (skyFrom[column] != cellY + 1) continue;
                int x = minBlockX + column / cellsPerAxis * cellWidth, z = minBlockZ + column % cellsPerAxis * cellWidth;
                if (airProof.pregen$airAtNonPositiveDensity(x, minY, z, cellWidth, cellHeight)) skyFrom[column] = cellY;
                else open--;
            }
        }
        int side = cellsPerAxis + 1;
        int[] exactLevels = new int[side * side];
        long saved = 0;
        for (int cornerX = 0; cornerX < side; cornerX++)
            for (int cornerZ = 0; cornerZ < side; cornerZ++) {
                // A corner serves the up to four cell columns around it; a cell below skyFrom needs
                // its own level and the one above. At least two, for the chunk's last cell.
                int levels = 2;
                for (int cx = Math.max(0, cornerX - 1); cx <= Math.min(cellsPerAxis - 1, cornerX); cx++)
                    for (int cz = Math.max(0, cornerZ - 1); cz <= Math.min(cellsPerAxis - 1, cornerZ); cz++)
                        levels = Math.max(levels, skyFrom[cx * cellsPerAxis + cz] + 1);
                levels = Math.min(levels, cellCountY + 1);
                exactLevels[cornerX * side + cornerZ] = levels;
                saved += cellCountY + 1 - levels;
            }
        CORNERS.add(saved);
        return new SkyColumns(exactLevels, skyFrom);
    }
}
