package com.example.pregen.mixin;

import com.example.pregen.terrain.ReusableBiomeSupplier;
import com.example.pregen.terrain.SurfaceBiomes;
import com.example.pregen.terrain.SurfaceRulePruning;
import com.example.pregen.terrain.TerrainGenerationContext;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the surface rule context to swap in the surface-biome lookup and a reusable biome supplier.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$Context", priority = 1500)
public abstract class SurfaceRulesContext261Mixin implements SurfaceRulePruning.ContextBiomes {

    @Shadow
    @Mutable
    @Final
    private Function<BlockPos, Holder<Biome>> biomeGetter;
    @Shadow
    @Final
    private ChunkAccess chunk;
    @Shadow
    @Final
    BlockPos.MutableBlockPos pos;

    @Unique
    private ReusableBiomeSupplier pregen$biome;
    @Unique
    private SurfaceBiomes pregen$surfaceBiomes;

    /** After the fields are set, swap in the surface-biome lookup and, if enabled, the reusable supplier. */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$createSupplier(CallbackInfo callbackInfo) {
        // Outside pregen terrain generation, nothing changes: both pregen fields stay null and the
        // game getter is kept.
        if (!TerrainGenerationContext.isActive()) return;
        SurfaceBiomes surfaceBiomes = SurfaceBiomes.forContext(chunk);
        // A null lookup keeps the game biomeGetter, and pregen$getSurfaceBiomes then returns null.
        if (surfaceBiomes != null) {
            pregen$surfaceBiomes = surfaceBiomes;
            biomeGetter = surfaceBiomes;
        }
        // This is built after the swap, so the supplier reads through whichever getter is now
        // installed. It shares the mutable pos, which updateY moves.
        if (ReusableBiomeSupplier.enabled) {
            pregen$biome = new ReusableBiomeSupplier(biomeGetter, pos);
        }
    }

    @Override
    public SurfaceBiomes pregen$getSurfaceBiomes() {
        return pregen$surfaceBiomes;
    }

    /**
     * updateY moves the supplier to the new position (x, y, z).
     */
    @Inject(method = "updateY", at = @At("HEAD"))
    private void pregen$moveSupplier(int stoneDepthAbove, int stoneDepthBelow, int waterHeight,
                                     int x, int y, int z, CallbackInfo callbackInfo) {
        // This runs at HEAD, before the memoize call below, so the shared supplier already points
        // at (x, y, z) when it is handed out.
        if (pregen$biome != null) {
            pregen$biome.reset(x, y, z);
        }
    }

    /**
     * Returns the shared supplier instead of a fresh Suppliers.memoize; {@code require = 0} lets the
     * redirect no-op where the target is absent.
     */
    @Redirect(method = "updateY", require = 0,
            at = @At(value = "INVOKE", remap = false, target = "Lcom/google/common/base/Suppliers;memoize(Lcom/google/common/base/Supplier;)Lcom/google/common/base/Supplier;"))
    private Supplier<Holder<Biome>> pregen$reuseSupplier(Supplier<Holder<Biome>> lazy) {
        // With no shared supplier, the game behaviour is kept: a fresh memoized supplier on every
        // updateY.
        return pregen$biome != null ? pregen$biome : Suppliers.memoize(lazy);
    }
}
