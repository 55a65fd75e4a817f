/*
 * Redirects the getHeight call inside OreFeature.place. When the level is an OreHeights.Region
 * whose heights are set, those heights answer instead of the level. Because of require = 0, a
 * missing target call does not fail at startup, and ore placement then runs unchanged.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.OreHeights;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.OreFeature;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Ore placement in a grid's FEATURES region asks that region's OreHeights for the columns' heights. */
@Mixin(OreFeature.class)
public abstract class OreFeatureMixin {
    @Redirect(
            method = "place", require = 0,
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/WorldGenLevel;getHeight(Lnet/minecraft/world/level/levelgen/Heightmap$Types;II)I")
    )
    private int pregen$oreHeight(WorldGenLevel level, Heightmap.Types type, int x, int z) {
        // Any other level, or a region whose OreHeights is null, answers as without this mixin.
        OreHeights heights = level instanceof OreHeights.Region region ? region.pregen$oreHeights() : null;
        // The heightmap type and the column are passed on unchanged whichever source answers.
        return heights != null ? heights.getHeight(type, x, z) : level.getHeight(type, x, z);
    }
}
