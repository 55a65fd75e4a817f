/*
 * Checks that requireMinecraftTerrain turns off both the fast noise fill and the surface
 * shortcuts, which are allowed before any mod asks for it.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorldgenCompatTest {
    @Test
    void aSpeedUpIsOffAfterRequireMinecraftTerrain() {
        assertTrue(WorldgenCompat.fastNoiseFillAllowed());
        WorldgenCompat.requireMinecraftTerrain("othermod", "its own terrain");
        try {
            assertFalse(WorldgenCompat.fastNoiseFillAllowed());
            assertFalse(WorldgenCompat.surfaceShortcutsAllowed());
        } finally {
            // minecraftTerrain is static state, so it is cleared in finally to keep the speed-ups
            // allowed for later tests in the same JVM.
            WorldgenCompat.minecraftTerrain.clear();
        }
    }
}
