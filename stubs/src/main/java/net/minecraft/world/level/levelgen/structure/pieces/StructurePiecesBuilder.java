// Stand-in for Minecraft's StructurePiecesBuilder (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePiecesBuilder {
}
