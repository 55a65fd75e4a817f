/*
 * Restricts a structure beardifier to the items near each noise cell. The constructor flattens
 * every rigid piece and junction into a padded box of six ints. forCell tests a cell's block range
 * against each box and collects the hits in a BitSet. It then returns null, the whole beardifier,
 * or a restricted one that over builds and byItems keeps for later calls with the same set. The
 * three counters tally how often each outcome occurs.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.BeardifierAccessor;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/**
 * Yields a per-cell beardifier restricted to the pieces and junctions whose padded boxes reach that cell;
 * the iteration order of the survivors is preserved. A restricted instance is built at most once per distinct
 * set of items, and a cell reached by every item reuses the whole beardifier.
 */
public final class CellBeards {

    /** Whether the beardifier has neither pieces nor junctions. */
    public static boolean none(BeardifierAccessor beards) {
        return beards.pregen$getPieces().isEmpty() && beards.pregen$getJunctions().isEmpty();
    }

    public static List<Beardifier.Rigid> pieces(BeardifierAccessor beards) {
        return beards.pregen$getPieces();
    }

    public static List<JigsawJunction> junctions(BeardifierAccessor beards) {
        return beards.pregen$getJunctions();
    }

    /** Switch for per-cell beardifiers; set fastpregen.cellBeards=false to disable. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.cellBeards", "true"));

    public static final LongAdder NONE_NEAR = new LongAdder();
    public static final LongAdder SOME_NEAR = new LongAdder();
    public static final LongAdder ALL_NEAR = new LongAdder();
    /**
     * Padding added on every side of each box, so an item counts as near any cell within 16 blocks
     * of it.
     */
    private static final int REACH = 16;

    private final Beardifier whole;
    private final List<Beardifier.Rigid> pieces;
    private final List<JigsawJunction> junctions;
    private final BoundingBox affectedBox;
    /** Interleaved minX, maxX, minY, maxY, minZ, maxZ per item; pieces first, then junctions. */
    private final int[] boxes;
    private final Map<BitSet, Beardifier> byItems = new HashMap<>();

    public CellBeards(Beardifier whole, List<Beardifier.Rigid> pieces, List<JigsawJunction> junctions, BoundingBox affectedBox) {
        this.whole = whole;
        this.pieces = pieces;
        this.junctions = junctions;
        this.affectedBox = affectedBox;
        // Item i is pieces.get(i) while i is below pieces.size(), and a junction after that; over
        // relies on this layout.
        this.boxes = new int[(pieces.size() + junctions.size()) * 6];
        int at = 0;
        for (Beardifier.Rigid rigid : pieces) {
            BoundingBox box = rigid.box();
            if (rigid.terrainAdjustment() == TerrainAdjustment.NONE) {
                // With the X minimum above the X maximum, no cell can pass the X test, so a NONE
                // piece is never near; its other four slots stay zero.
                boxes[at] = Integer.MAX_VALUE;     boxes[at + 1] = Integer.MIN_VALUE;
            } else {
                // The ground level can sit below or above the box, so the Y range spans both: with
                // minY 60 and a delta of -5, ground is 55 and the padded minimum is 39.
                int ground = box.minY() + rigid.groundLevelDelta();
                boxes[at] = box.minX() - REACH;    boxes[at + 1] = box.maxX() + REACH;
                boxes[at + 2] = Math.min(ground, box.minY()) - REACH;
                boxes[at + 3] = Math.max(ground, box.maxY()) + REACH;
                boxes[at + 4] = box.minZ() - REACH; boxes[at + 5] = box.maxZ() + REACH;
            }
            at += 6;
        }
        for (JigsawJunction junction : junctions) {
            // A junction is a point, so its box is a cube 33 blocks on a side centred on the
            // source position.
            boxes[at] = junction.getSourceX() - REACH;     boxes[at + 1] = junction.getSourceX() + REACH;
            boxes[at + 2] = junction.getSourceGroundY() - REACH; boxes[at + 3] = junction.getSourceGroundY() + REACH;
            boxes[at + 4] = junction.getSourceZ() - REACH; boxes[at + 5] = junction.getSourceZ() + REACH;
            at += 6;
        }
    }

    public Beardifier forCell(int minX, int minY, int minZ, int width, int height) {
        // Maxima are inclusive; the cell is width blocks in X and Z but height blocks in Y.
        int maxX = minX + width - 1, maxY = minY + height - 1, maxZ = minZ + width - 1;
        int total = boxes.length / 6;
        BitSet near = null;
        int nearCount = 0;
        for (int i = 0; i < total; ++i) {
            int at = i * 6;
            // Closed-interval overlap on all three axes; touching edges count as near.
            if (maxX >= boxes[at] && minX <= boxes[at + 1]
                && maxY >= boxes[at + 2] && minY <= boxes[at + 3]
                && maxZ >= boxes[at + 4] && minZ <= boxes[at + 5]) {
                // Allocated only on the first hit, so cells with no near item allocate nothing.
                if (near == null) near = new BitSet(total);
                near.set(i);
                nearCount++;
            }
        }
        // Null means no item reaches the cell, and callers must handle it.
        if (near == null) { NONE_NEAR.increment(); return null; }
        if (nearCount == total) { ALL_NEAR.increment(); return whole; }
        SOME_NEAR.increment();
        // BitSet keys compare by contents, so cells with the same near set share one built
        // instance; each key is a fresh set that is not changed after it is stored.
        Beardifier built = byItems.get(near);
        if (built == null) {
            built = over(near);
            byItems.put(near, built);
        }
        return built;
    }

    private Beardifier over(BitSet near) {
        List<Beardifier.Rigid> somePieces = new ArrayList<>();
        List<JigsawJunction> someJunctions = new ArrayList<>();
        int pieceCount = pieces.size();
        // nextSetBit walks upward, so the survivors keep their order in the whole lists.
        for (int i = near.nextSetBit(0); i >= 0; i = near.nextSetBit(i + 1)) {
            if (i < pieceCount) somePieces.add(pieces.get(i));
            else someJunctions.add(junctions.get(i - pieceCount));
        }
        return new Beardifier(List.copyOf(somePieces), List.copyOf(someJunctions), affectedBox);
    }
}
