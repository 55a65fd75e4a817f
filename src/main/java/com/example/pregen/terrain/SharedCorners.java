package com.example.pregen.terrain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.RandomState;

/**
 * Corner columns on chunk borders, computed by the first chunk that needs them and copied by the
 * other chunks sharing them (2 on an edge, 4 on a corner). Open for one RandomState while a run's
 * fused terrain step is going on.
 */
public final class SharedCorners {
    private static final Map<RandomState, SharedCorners> OPEN = new ConcurrentHashMap<>();

    private final Map<Long, Column> columns = new ConcurrentHashMap<>();
    private int opened;

    SharedCorners() { }

    /** The store opened for this RandomState, or null. */
    public static SharedCorners of(RandomState random) {
        return OPEN.get(random);
    }

    public static void open(RandomState random) {
        OPEN.compute(random, (key, store) -> {
            if (store == null) store = new SharedCorners();
            store.opened++;
            return store;
        });
    }

    /** Pairs with open; a close without an open does nothing. */
    public static void close(RandomState random) {
        OPEN.computeIfPresent(random, (key, store) -> --store.opened > 0 ? store : null);
    }

    /**
     * Fills values with the column of one interpolator at (blockX, blockZ): a copy of the shared one
     * when it holds at least {@code surface} exact levels, else by running compute (which fills
     * values with {@code surface} exact levels) and sharing the result. The column is dropped once
     * all its sharers took it.
     */
    public void fill(int blockX, int blockZ, int interpolatorIndex, int interpolatorCount, int sharers,
                     double[] values, int surface, Runnable compute) {
        long key = (long) blockX << 32 | blockZ & 0xFFFFFFFFL;
        Column column = columns.computeIfAbsent(key, k -> new Column(interpolatorCount, sharers));
        synchronized (column) {
            double[] shared = column.values[interpolatorIndex];
            if (shared != null && column.levels[interpolatorIndex] >= surface && shared.length == values.length) {
                System.arraycopy(shared, 0, values, 0, values.length);
            } else {
                compute.run();
                if (shared == null || column.levels[interpolatorIndex] < surface) {
                    column.values[interpolatorIndex] = values.clone();
                    column.levels[interpolatorIndex] = surface;
                }
            }
            if (--column.reads[interpolatorIndex] == 0) column.values[interpolatorIndex] = null;
            if (--column.left == 0) columns.remove(key, column);
        }
    }

    private static final class Column {
        final double[][] values;
        final int[] levels;
        final int[] reads;
        int left;

        Column(int interpolators, int sharers) {
            values = new double[interpolators][];
            levels = new int[interpolators];
            reads = new int[interpolators];
            java.util.Arrays.fill(reads, sharers);
            left = interpolators * sharers;
        }
    }
}
