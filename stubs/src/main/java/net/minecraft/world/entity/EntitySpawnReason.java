// Stand-in for Minecraft's EntitySpawnReason (plain behaviour, not the real game).
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    LOAD
}
