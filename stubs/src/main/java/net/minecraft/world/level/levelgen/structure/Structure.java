// Stand-in for Minecraft's Structure (plain behaviour, not the real game).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
    public static class GenerationContext {
    }
}
