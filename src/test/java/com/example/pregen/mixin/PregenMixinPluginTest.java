/*
 * Checks which mixins PregenMixinPlugin.shouldApplyMixin accepts for each game version. It sets
 * the plugin's private minecraft262 flag by reflection in place of onLoad. With the flag false,
 * HolderHolderMixin, BlendDensityAccessor and NoiseChunkMixin apply and RecursiveVisitorMixin does
 * not. With it true, SurfaceSystem262Mixin applies in place of SurfaceSystem261Mixin, and
 * NoiseChunkMixin applies under both values.
 */
package com.example.pregen.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PregenMixinPluginTest {
    /**
     * Mixins are named by their fully qualified class names, so each name is built from this
     * prefix.
     */
    private static final String PACKAGE = "com.example.pregen.mixin.";

    @Test
    void appliesTheSetOfTheRunningVersion() throws Exception {
        PregenMixinPlugin plugin = new PregenMixinPlugin();
        // onLoad needs a Mixin service; the version it finds is set directly.
        var field = PregenMixinPlugin.class.getDeclaredField("minecraft262");
        field.setAccessible(true);

        field.setBoolean(plugin, false);
        assertTrue(plugin.shouldApplyMixin("t", PACKAGE + "HolderHolderMixin"));
        assertTrue(plugin.shouldApplyMixin("t", PACKAGE + "BlendDensityAccessor"));
        assertFalse(plugin.shouldApplyMixin("t", PACKAGE + "RecursiveVisitorMixin"));
        assertTrue(plugin.shouldApplyMixin("t", PACKAGE + "NoiseChunkMixin"));

        field.setBoolean(plugin, true);
        assertFalse(plugin.shouldApplyMixin("t", PACKAGE + "SurfaceSystem261Mixin"));
        assertTrue(plugin.shouldApplyMixin("t", PACKAGE + "SurfaceSystem262Mixin"));
        assertTrue(plugin.shouldApplyMixin("t", PACKAGE + "NoiseChunkMixin"));
    }
}
