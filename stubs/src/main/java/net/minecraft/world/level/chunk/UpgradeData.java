// Stand-in for Minecraft's UpgradeData (plain behaviour, not the real game).
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();
}
