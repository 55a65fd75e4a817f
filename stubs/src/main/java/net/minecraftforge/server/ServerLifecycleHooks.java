// Stand-in for Forge's ServerLifecycleHooks (plain behaviour, not the real loader).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** The running server, as the host sets it. */
public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
