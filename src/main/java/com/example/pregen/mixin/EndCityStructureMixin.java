package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.structures.EndCityStructure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets only one End City layout be generated at a time. */
@Mixin(EndCityStructure.class)
public abstract class EndCityStructureMixin {

    @Shadow
    private void generatePieces(StructurePiecesBuilder pieceBuilder, net.minecraft.core.BlockPos position,
            net.minecraft.world.level.block.Rotation rotation, Structure.GenerationContext context) {
        throw new AssertionError();
    }

    /**
     * Runs the layout again inside the lock and cancels the outer call, which serialises End City
     * layout across threads and frees the lock even when the layout throws. The string labels the
     * lock for whoever waits.
     */
    @Inject(method = "generatePieces", at = @At("HEAD"), cancellable = true)
    private void pregen_lockLayout(StructurePiecesBuilder pieceBuilder, net.minecraft.core.BlockPos position,
            net.minecraft.world.level.block.Rotation rotation, Structure.GenerationContext context,
            CallbackInfo ci) {
        if (com.example.pregen.terrain.WorldgenLocks.runLocked(
                com.example.pregen.terrain.WorldgenLocks.END_CITY_LAYOUT, "another End City layout",
                () -> generatePieces(pieceBuilder, position, rotation, context))) ci.cancel();
    }
}
