// Stand-in for Minecraft's EntityPersistentStorage (plain behaviour, not the real game).
package net.minecraft.world.level.entity;

/** Where a level's entities are saved. */
public interface EntityPersistentStorage<T> {
}
