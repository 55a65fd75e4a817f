// Stand-in for Minecraft's Shapes (plain behaviour, not the real game).
package net.minecraft.world.phys.shapes;

import java.util.TreeSet;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(0, 0, 0, 1, 1, 1);

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** Whether op holds anywhere: the space is cut at every box face and each cell's centre is tested. */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        // No check for an op that is true when both sides are empty, which Minecraft's rejects
        // with IllegalArgumentException; here such an op is tested only inside the two boxes'
        // span.
        double[] xs = cuts(first.minX(), first.maxX(), second.minX(), second.maxX());
        double[] ys = cuts(first.minY(), first.maxY(), second.minY(), second.maxY());
        double[] zs = cuts(first.minZ(), first.maxZ(), second.minZ(), second.maxZ());
        for (int i = 1; i < xs.length; i++)
            for (int j = 1; j < ys.length; j++)
                for (int k = 1; k < zs.length; k++) {
                    double x = (xs[i - 1] + xs[i]) / 2, y = (ys[j - 1] + ys[j]) / 2, z = (zs[k - 1] + zs[k]) / 2;
                    if (op.apply(first.contains(x, y, z), second.contains(x, y, z))) return true;
                }
        return false;
    }

    private static double[] cuts(double... values) {
        TreeSet<Double> set = new TreeSet<>();
        for (double value : values) set.add(value);
        return set.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
