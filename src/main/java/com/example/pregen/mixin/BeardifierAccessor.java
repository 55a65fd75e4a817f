/*
 * Exposes a beardifier's structure pieces and jigsaw junctions; Mixin adds the pregen$ getters to
 * Beardifier, so an instance is cast to this interface to call them.
 */
package com.example.pregen.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The structure pieces and junctions a beardifier adjusts terrain for. */
@Mixin(Beardifier.class)
public interface BeardifierAccessor {
    @Accessor("pieces")
    List<Beardifier.Rigid> pregen$getPieces();

    @Accessor("junctions")
    List<JigsawJunction> pregen$getJunctions();
}
