/*
 * Serialises End City layout generation across threads by taking the END_CITY_LAYOUT lock from
 * WorldgenLocks at the head of generatePieces and releasing it on return.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.EndCityStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets only one End City layout be generated at a time. */
@Mixin(EndCityStructure.class)
public abstract class EndCityStructureMixin {

    /**
     * Runs before any piece is added to the builder, so the whole layout is built while the lock
     * is held.
     */
    @Inject(method = "generatePieces", at = @At("HEAD"))
    private void pregen_lockLayout(StructurePiecesBuilder pieceBuilder, net.minecraft.core.BlockPos position,
            net.minecraft.world.level.block.Rotation rotation, Structure.GenerationContext context,
            CallbackInfo ci) {
        com.example.pregen.terrain.WorldgenLocks.acquire(
                com.example.pregen.terrain.WorldgenLocks.END_CITY_LAYOUT, "another End City layout");
    }

    /**
     * At("RETURN") runs before each return of generatePieces, pairing this release with the
     * acquire at its head.
     */
    @Inject(method = "generatePieces", at = @At("RETURN"))
    private void pregen_unlockLayout(StructurePiecesBuilder pieceBuilder, net.minecraft.core.BlockPos position,
            net.minecraft.world.level.block.Rotation rotation, Structure.GenerationContext context,
            CallbackInfo ci) {
        com.example.pregen.terrain.WorldgenLocks.release(
                com.example.pregen.terrain.WorldgenLocks.END_CITY_LAYOUT);
    }
}
