// Stand-in for Minecraft's EndCityStructure (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public class EndCityStructure extends Structure {
    /** The plain layout adds no pieces. */
    void generatePieces(StructurePiecesBuilder builder, BlockPos position, Rotation rotation, GenerationContext context) {
    }
}
