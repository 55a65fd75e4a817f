// Stand-in for Minecraft's Beardifier (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen;

import com.example.pregen.mixin.BeardifierAccessor;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

/** Holds the structure pieces and junctions that adjust terrain; the plain stand-in adds no density. */
public class Beardifier implements DensityFunctions.BeardifierOrMarker, BeardifierAccessor {
    protected final List<Rigid> pieces;
    protected final List<JigsawJunction> junctions;
    private final BoundingBox affectedBox;

    public Beardifier(List<Rigid> pieces, List<JigsawJunction> junctions, BoundingBox affectedBox) {
        this.pieces = pieces;
        this.junctions = junctions;
        this.affectedBox = affectedBox;
    }

    @Override
    public double compute(FunctionContext context) {
        // This is always 0, whatever the pieces and junctions; Minecraft's Beardifier adds density
        // around them so that terrain fits structures.
        return 0.0;
    }

    @Override
    public void fillArray(double[] densities, ContextProvider provider) {
        provider.fillAllDirectly(densities, this);
    }

    @Override
    public double minValue() {
        return 0.0;
    }

    @Override
    public double maxValue() {
        return 0.0;
    }

    @Override
    public List<Rigid> pregen$getPieces() {
        return pieces;
    }

    @Override
    public List<JigsawJunction> pregen$getJunctions() {
        return junctions;
    }

    public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {
    }
}
