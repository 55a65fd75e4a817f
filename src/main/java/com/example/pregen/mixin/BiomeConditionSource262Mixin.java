/*
 * Lets surface-rule pruning ask a biome condition whether a biome holder matches, by checking
 * membership in the condition's shadowed biome set.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.SurfaceRulePruning;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** The biome condition that tests by membership in a biome set. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$BiomeConditionSource")
public abstract class BiomeConditionSource262Mixin implements SurfaceRulePruning.BiomeTest {

    @Shadow @Final private net.minecraft.core.HolderSet<net.minecraft.world.level.biome.Biome> biomes;

    @Override
    public boolean pregen$matches(net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        // HolderSet.contains answers for the exact holder passed in.
        return biomes.contains(biome);
    }
}
