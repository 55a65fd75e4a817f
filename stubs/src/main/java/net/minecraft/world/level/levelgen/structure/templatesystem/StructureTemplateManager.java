// Stand-in for Minecraft's StructureTemplateManager (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
