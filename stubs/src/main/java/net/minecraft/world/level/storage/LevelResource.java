// Stand-in for Minecraft's LevelResource (plain behaviour, not the real game).
package net.minecraft.world.level.storage;

/** A path inside a world folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
