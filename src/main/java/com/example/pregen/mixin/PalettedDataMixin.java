/*
 * Adds accessors for the bit storage and palette of paletted container data, for use by BlockBits,
 * and a shortcut in copyFrom. When the source is a single-value palette over zero-bit storage,
 * every copied entry would map to the same id. If the target is a simple bit storage of the same
 * size and that id is 0, zeroing the raw longs leaves the same storage a full copy would.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.BlockBits;
import com.example.pregen.terrain.PaletteGrowth;

import java.util.Arrays;

import net.minecraft.util.BitStorage;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.util.ZeroBitStorage;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PaletteResize;
import net.minecraft.world.level.chunk.SingleValuePalette;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.level.chunk.PalettedContainer$Data")
public abstract class PalettedDataMixin<T> implements BlockBits.Data {
    @Shadow @Final private BitStorage storage;
    @Shadow @Final private Palette<T> palette;

    @Override public BitStorage pregen$storage() { return storage; }

    @Override public Palette<?> pregen$palette() { return palette; }

    /**
     * Copying from a single-value container: when that value has id 0 in the
     * new palette, the copy reduces to zeroing the new storage.
     */
    @Inject(method = "copyFrom", require = 0, at = @At("HEAD"), cancellable = true)
    private void pregen$copyOneValue(Palette<T> oldPalette, BitStorage oldStorage, CallbackInfo ci) {
        // The exact class checks rule out subclasses. Any mismatch, or the growth switch or
        // compatibility check failing, leaves the normal copy to run.
        if (!PaletteGrowth.enabled || oldStorage.getClass() != ZeroBitStorage.class
                || oldPalette.getClass() != SingleValuePalette.class
                || storage.getClass() != SimpleBitStorage.class
                || oldStorage.getSize() != storage.getSize()
                || !WorldgenCompat.paletteGrowthAllowed()) {
            return;
        }
        // valueFor(0) is the source's single value, and its id in the new palette must be 0 for
        // all-zero storage to be correct.
        if (palette.idFor(oldPalette.valueFor(0), PaletteResize.noResizeExpected()) != 0) {
            return;
        }
        Arrays.fill(storage.getRaw(), 0L);
        // CLEARED counts each copy that this shortcut replaced.
        PaletteGrowth.CLEARED.increment();
        ci.cancel();
    }
}
