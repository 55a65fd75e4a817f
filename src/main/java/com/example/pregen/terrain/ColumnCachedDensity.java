package com.example.pregen.terrain;

import com.example.pregen.mixin.FlatCacheAccessor;
import com.example.pregen.mixin.ShiftedNoiseAccessor;

import net.minecraft.core.Holder;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Per-block cache for a column-constant density function: memoizes the delegate's value at the 16 (x, z)
 * positions of a 4-block lattice within one chunk.
 *
 * Only wraps a shifted noise with yScale 0, a constant shiftY and flat-cached shiftX/shiftZ, so its value
 * does not depend on Y; anything else passes through untouched. Positions outside the 4-block lattice bypass
 * the memo and call through.
 */
public final class ColumnCachedDensity implements DensityFunction {

    private static final Class<?> SHIFTED_NOISE =
        DensityFunctions.shiftedNoise2d(
            DensityFunctions.zero(), DensityFunctions.zero(), 1.0,
            Holder.direct(new NormalNoise.NoiseParameters(0, 1.0, new double[0]))
        ).getClass();

    private static final Class<?> CONSTANT =
        DensityFunctions.constant(1.0).getClass();

    private final DensityFunction delegate;
    private final int minBlockX;
    private final int minBlockZ;
    /** 4x4 lattice keyed (dx / 4) * 4 + dz / 4. */
    private final double[] values = new double[16];
    /** Bit i set once values[i] is valid. */
    private int filled;

    private ColumnCachedDensity(DensityFunction delegate, int minBlockX, int minBlockZ) {
        this.delegate = delegate;
        this.minBlockX = minBlockX;
        this.minBlockZ = minBlockZ;
    }

    /** @return a per-block memo over delegate, or delegate unchanged if the exact-class gate does not hold. */
    public static DensityFunction wrapIfColumnConstant(DensityFunction delegate, int minBlockX, int minBlockZ) {
        // Exact class match, so subclasses and other wrappers pass through.
        if (delegate.getClass() != SHIFTED_NOISE) return delegate;
        ShiftedNoiseAccessor noise = (ShiftedNoiseAccessor) delegate;
        // Together these make the value independent of Y, which is what allows the memo to ignore
        // Y.
        if (noise.pregen$getYScale() != 0.0
            || noise.pregen$getShiftY().getClass() != CONSTANT
            || !isFlatCache(noise.pregen$getShiftX())
            || !isFlatCache(noise.pregen$getShiftZ())) return delegate;
        return new ColumnCachedDensity(delegate, minBlockX, minBlockZ);
    }

    private static boolean isFlatCache(DensityFunction function) {
        return function instanceof FlatCacheAccessor;
    }

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        int dx = context.blockX() - this.minBlockX;
        int dz = context.blockZ() - this.minBlockZ;
        // True only when dx and dz are each 0, 4, 8 or 12; negative or larger offsets have other
        // bits set and fall through.
        if (((dx & ~0x0C) | (dz & ~0x0C)) == 0) {
            // Example: dx 8, dz 12 gives 8 | 3 = 11, always within 0 to 15.
            int index = dx | (dz >> 2);
            int bit = 1 << index;
            // The first value computed in a column is served for every Y in it.
            if ((this.filled & bit) != 0) return this.values[index];
            double value = this.delegate.compute(context);
            this.values[index] = value;
            this.filled |= bit;
            return value;
        }
        return this.delegate.compute(context);
    }

    @Override
    public void fillArray(double[] densities, DensityFunction.ContextProvider provider) {
        // Each entry goes through compute so the memo applies.
        provider.fillAllDirectly(densities, this);
    }

    @Override
    public DensityFunction mapAll(Visitor visitor) {
        // Only this node is visited; the delegate is not remapped.
        return visitor.apply(this);
    }

    public DensityFunction mapChildren(Visitor visitor) {
        return this;
    }

    @Override
    public double minValue() {
        return this.delegate.minValue();
    }

    @Override
    public double maxValue() {
        return this.delegate.maxValue();
    }

    @Override
    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        // Serializes as the delegate, so this wrapper does not survive encoding.
        return this.delegate.codec();
    }
}
