/*
 * Lets surface-rule pruning ask a biome condition whether a biome holder matches, by testing the
 * holder against the condition's own predicate on registry keys.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.SurfaceRulePruning;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** The biome condition that tests by registry key. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$BiomeConditionSource")
public abstract class BiomeConditionSource261Mixin implements SurfaceRulePruning.BiomeTest {

    @Shadow @Final private java.util.function.Predicate<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> biomeNameTest;

    @Override
    public boolean pregen$matches(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        // Holder.is applies the predicate to the holder's key, so an unregistered holder is judged
        // by that alone.
        return biome.is(biomeNameTest);
    }
}
