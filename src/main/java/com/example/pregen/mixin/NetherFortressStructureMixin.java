package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.NetherFortressStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sibling to {@link EndCityStructureMixin}: lets only one Nether fortress layout be generated at a time. */
@Mixin(NetherFortressStructure.class)
public abstract class NetherFortressStructureMixin {

    @Shadow
    private static void generatePieces(StructurePiecesBuilder pieceBuilder, Structure.GenerationContext context) {
        throw new AssertionError();
    }

    /**
     * Static because the target's generatePieces is static. Runs the layout again inside the lock
     * and cancels the outer call, so fortress layout is serialised across threads and the lock is
     * freed even when the layout throws.
     */
    @Inject(method = "generatePieces", at = @At("HEAD"), cancellable = true)
    private static void pregen_lockLayout(StructurePiecesBuilder pieceBuilder,
            Structure.GenerationContext context, CallbackInfo ci) {
        if (com.example.pregen.terrain.WorldgenLocks.runLocked(
                com.example.pregen.terrain.WorldgenLocks.NETHER_FORTRESS_LAYOUT, "another Nether fortress layout",
                () -> generatePieces(pieceBuilder, context))) ci.cancel();
    }
}
