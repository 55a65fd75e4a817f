/*
 * Checks how RegionChunkCache maps chunk coordinates to slots. A cache built around 10,-3 gives
 * distinct non-negative slots to chunks near it and a negative slot to chunks outside its window,
 * and NONE answers -1.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RegionChunkCacheTest {
    @Test
    void slotsInsideAndOutsideItsWindow() {
        RegionChunkCache cache = RegionChunkCache.around(10, -3);
        int center = cache.slot(10, -3), corner = cache.slot(8, -1);
        assertTrue(center >= 0 && corner >= 0);
        assertNotEquals(center, corner);
        assertNull(cache.get(corner));
        // Three chunks off on one axis is already outside the window, while 8,-1, two off on both
        // axes, is inside it.
        assertTrue(cache.slot(13, -3) < 0);
        assertTrue(cache.slot(10, -6) < 0);
        assertEquals(-1, RegionChunkCache.NONE.slot(0, 0));
    }
}
