/*
 * Exposes the private permanent entity storage of a PersistentEntitySectionManager through an
 * accessor, so other code can reach it.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PersistentEntitySectionManager.class)
public interface PersistentEntitySectionManagerAccessor {
    @Accessor("permanentStorage")
    EntityPersistentStorage<?> pregen$getPermanentStorage();
}
