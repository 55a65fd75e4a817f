// Stand-in for Minecraft's NetherFortressStructure (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;

public class NetherFortressStructure extends Structure {
    /** The plain layout adds no pieces. */
    static void generatePieces(StructurePiecesBuilder builder, GenerationContext context) {
    }
}
