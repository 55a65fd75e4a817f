/*
 * Checks that CellBeards narrows a whole Beardifier down to the pieces that concern a single cell.
 * Of two rigid pieces, one near the origin and one about 200 blocks out on x and z, the cell at
 * 16,64,16 keeps only the near piece. The cell at 100,64,100, far from both, gets null rather than
 * an empty Beardifier.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;

import org.junit.jupiter.api.Test;

class CellBeardsTest {
    @Test
    void aNearCellGetsOnlyTheNearPieceAndAFarCellNone() {
        var near = new Beardifier.Rigid(new BoundingBox(0, 60, 0, 8, 70, 8), TerrainAdjustment.BEARD_THIN, 0);
        var other = new Beardifier.Rigid(new BoundingBox(200, 60, 200, 208, 70, 208), TerrainAdjustment.BEARD_BOX, 0);
        var whole = new Beardifier(List.of(near, other), List.of(), new BoundingBox(0, 60, 0, 208, 70, 208));
        var cells = new CellBeards(whole, whole.pregen$getPieces(), whole.pregen$getJunctions(), null);

        Beardifier forNear = cells.forCell(16, 64, 16, 4, 8);
        assertEquals(List.of(near), forNear.pregen$getPieces());
        assertNull(cells.forCell(100, 64, 100, 4, 8));
    }
}
