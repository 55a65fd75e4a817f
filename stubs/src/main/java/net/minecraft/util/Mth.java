// Stand-in for Minecraft's Mth (plain behaviour, not the real game).
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floorDiv(int dividend, int divisor) {
        return Math.floorDiv(dividend, divisor);
    }
}
