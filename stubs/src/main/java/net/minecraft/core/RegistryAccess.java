// Stand-in for Minecraft's RegistryAccess (plain behaviour, not the real game).
package net.minecraft.core;

public interface RegistryAccess {
    RegistryAccess EMPTY = new RegistryAccess() {
    };
}
