// Stand-in for Minecraft's Difficulty (plain behaviour, not the real game).
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
