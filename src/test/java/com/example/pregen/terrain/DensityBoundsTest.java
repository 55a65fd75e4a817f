/*
 * Checks the sign answers of DensityBounds over one cell: allPositive, allNonPositive, or neither
 * when the cell straddles zero.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class DensityBoundsTest {
    /** Bounds over the 4x8x4 cell whose lowest block is at y. */
    private static DensityBounds cellAt(DensityFunction density, int y) {
        DensityBounds bounds = DensityBounds.compile(density, Blender.empty());
        bounds.evaluate(0, 0, 0, y, 0, 4, 8);
        return bounds;
    }

    @Test
    void signsOfPlainDensities() {
        // 1 at y 0 down to -1 at y 64: positive below 32, negative above.
        DensityFunction slope = DensityFunctions.yClampedGradient(0, 64, 1.0, -1.0);

        // Over y 8 to 16 the slope runs from 0.75 to 0.5, so adding 0.5 keeps every value between
        // 1.25 and 1.0.
        DensityBounds positive = cellAt(DensityFunctions.add(slope, DensityFunctions.constant(0.5)), 8);
        assertTrue(positive.allPositive());
        assertFalse(positive.allNonPositive());

        // min with zero never rises above zero, and over y 40 to 48 the slope is already -0.25 to
        // -0.5.
        DensityBounds nonPositive = cellAt(DensityFunctions.min(slope, DensityFunctions.zero()), 40);
        assertTrue(nonPositive.allNonPositive());
        assertFalse(nonPositive.allPositive());

        // Over y 28 to 36 the slope goes from 0.125 to -0.125 and crosses zero at 32, so neither
        // answer holds.
        DensityBounds mixed = cellAt(slope, 28);
        assertFalse(mixed.allPositive());
        assertFalse(mixed.allNonPositive());
    }
}
