/*
 * Serialises Nether fortress layout generation by holding the NETHER_FORTRESS_LAYOUT lock from
 * WorldgenLocks from the head of generatePieces until it returns.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.NetherFortressStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sibling to {@link EndCityStructureMixin}: lets only one Nether fortress layout be generated at a time. */
@Mixin(NetherFortressStructure.class)
public abstract class NetherFortressStructureMixin {

    /**
     * The handler is static because the target generatePieces is static, and Mixin requires an
     * injector to match its target's staticness.
     */
    @Inject(method = "generatePieces", at = @At("HEAD"))
    private static void pregen_lockLayout(StructurePiecesBuilder pieceBuilder,
            Structure.GenerationContext context, CallbackInfo ci) {
        com.example.pregen.terrain.WorldgenLocks.acquire(
                com.example.pregen.terrain.WorldgenLocks.NETHER_FORTRESS_LAYOUT, "another Nether fortress layout");
    }

    /**
     * Runs before each return of generatePieces, so the release pairs with the acquire above.
     */
    @Inject(method = "generatePieces", at = @At("RETURN"))
    private static void pregen_unlockLayout(StructurePiecesBuilder pieceBuilder,
            Structure.GenerationContext context, CallbackInfo ci) {
        com.example.pregen.terrain.WorldgenLocks.release(
                com.example.pregen.terrain.WorldgenLocks.NETHER_FORTRESS_LAYOUT);
    }
}
