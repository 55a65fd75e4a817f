// Stand-in for Minecraft's BooleanOp (plain behaviour, not the real game).
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp NOT_SAME = (first, second) -> first != second;

    boolean apply(boolean first, boolean second);
}
