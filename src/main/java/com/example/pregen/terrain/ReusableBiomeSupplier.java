package com.example.pregen.terrain;

import com.google.common.base.Supplier;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

/**
 * One memoizing biome supplier per surface context, moved by reset on every updateY instead of a
 * new Suppliers.memoize each time. get() answers getter.apply(pos.set(x, y, z)), computed once per reset.
 */
public final class ReusableBiomeSupplier implements Supplier<Holder<Biome>> {
    /** Set fastpregen.reusableBiomeSupplier=false to disable. */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.reusableBiomeSupplier", "true"));

    private final Function<BlockPos, Holder<Biome>> getter;
    private final BlockPos.MutableBlockPos pos;
    private int x, y, z;
    private Holder<Biome> biome;

    public ReusableBiomeSupplier(Function<BlockPos, Holder<Biome>> getter, BlockPos.MutableBlockPos pos) {
        this.getter = getter;
        this.pos = pos;
    }

    public void reset(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.biome = null;
    }

    @Override
    public Holder<Biome> get() {
        if (biome == null) biome = getter.apply(pos.set(x, y, z));
        return biome;
    }
}
