/*
 * Checks that OnceInputs.of strips the cacheOnce wrapper from a router input that is reached once
 * and keeps it on an input reached twice, and that MARKED then reads 1.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.junit.jupiter.api.Test;

class OnceInputsTest {
    @Test
    void anInputReachedOnceLosesItsMarkerAndOneReachedTwiceKeepsIt() {
        DensityFunction once = DensityFunctions.yClampedGradient(0, 64, 1.0, -1.0);
        DensityFunction shared = DensityFunctions.cacheOnce(DensityFunctions.constant(0.5));
        // shared sits in two router fields, so it is reached twice and keeps its cacheOnce wrapper
        // in the expected router.
        NoiseRouter router = new NoiseRouter(DensityFunctions.add(DensityFunctions.cacheOnce(once), shared), shared,
                DensityFunctions.zero());

        assertEquals(new NoiseRouter(DensityFunctions.add(once, shared), shared, DensityFunctions.zero()),
                OnceInputs.of(router));
        assertEquals(1, OnceInputs.MARKED.sum());
    }
}
