/*
 * Reads the SimpleRegionStorage an EntityStorage holds, through a generated accessor on its
 * simpleRegionStorage field.
 */
package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(net.minecraft.world.level.chunk.storage.EntityStorage.class)
public interface EntityStorageAccessor {
    @Accessor("simpleRegionStorage")
    net.minecraft.world.level.chunk.storage.SimpleRegionStorage pregen$getSimpleRegionStorage();
}
