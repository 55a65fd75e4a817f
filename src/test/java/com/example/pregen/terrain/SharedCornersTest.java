/*
 * Checks how SharedCorners hands a computed column to the requests that share it. The fill helper
 * counts each run of the compute callback in computed. It fills the array with NaN and then sets
 * the levels below surface to value, so the numbers in a reply show which request computed them.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class SharedCornersTest {
    private final SharedCorners corners = new SharedCorners();
    private final AtomicInteger computed = new AtomicInteger();

    private double[] fill(int x, int surface, double value) {
        double[] values = new double[3];
        corners.fill(x, 0, 0, 1, 2, values, surface, () -> {
            computed.incrementAndGet();
            java.util.Arrays.fill(values, Double.NaN);
            for (int level = 0; level < surface; level++) values[level] = value;
        });
        return values;
    }

    @Test
    void handsTheColumnToItsSharersAndDropsItAfterTheLast() {
        fill(16, 3, 1.0);
        // The second request for column 16 gets the 1s computed for the first request, and
        // computes nothing itself.
        assertArrayEquals(new double[] {1, 1, 1}, fill(16, 3, 2.0));
        assertEquals(1, computed.get());
        // Both sharers took it: a third request computes anew.
        assertArrayEquals(new double[] {3, 3, 3}, fill(16, 3, 3.0));
        assertEquals(2, computed.get());
    }

    @Test
    void aColumnWithTooFewExactLevelsDoesNotAnswerADeeperRequest() {
        fill(32, 1, 1.0);
        // The first column at 32 had only level 0 exact, so a request for three levels computes
        // again and gets all 2s.
        assertArrayEquals(new double[] {2, 2, 2}, fill(32, 3, 2.0));
        assertEquals(2, computed.get());
    }
}
