// Stand-in for Minecraft's Level (plain behaviour, not the real game).
package net.minecraft.world.level;

/** A world; its height range comes from the subclass. */
public abstract class Level implements BlockGetter {
}
