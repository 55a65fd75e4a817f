// Stand-in for Minecraft's Blocks (plain behaviour, not the real game).
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air", true, false);
    public static final Block STONE = new Block("minecraft:stone", false, false);
    public static final Block WATER = new Block("minecraft:water", false, true);

    private Blocks() {
    }
}
