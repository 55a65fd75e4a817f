package com.example.pregen;

import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Entry points the platform layers call, and the mod's shared state. */
public final class PreGenMod {
    public static final String MOD_ID = "ultrafastpregen";
    public static final String NAME = "Ultra Fast Pregen";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * The default is relative to the working directory until init replaces it. The field is
     * volatile so threads that read it later see the new path.
     */
    static volatile Path configDirectory = Path.of("config");
    /** Loader name and loaded mods, set by {@link #platform}; "unknown" and empty until then. */
    static volatile String loader = "unknown";
    static volatile Map<String, String> mods = Map.of();

    private PreGenMod() {
    }

    public static void init(Path configDirectory) {
        // Without a given version, "unknown" is passed on to the API install.
        init(configDirectory, "unknown");
    }

    public static void init(Path configDirectory, String version) {
        // The directory is set before install, so config loads made from then on use the
        // platform's directory.
        PreGenMod.configDirectory = configDirectory;
        PregenApiImpl.install(version);
        LOGGER.info("{} loaded.", NAME);
    }

    /** Records the loader and the loaded mods, then starts the parts. */
    public static void platform(String loaderName, Map<String, String> installedMods) {
        loader = loaderName;
        // Map.copyOf stores an unmodifiable copy, so later changes by the caller do not show here.
        // It throws on null keys or values. Both fields are set before Parts.start so the parts
        // see them.
        mods = Map.copyOf(installedMods);
        Parts.start();
    }

    /** The server has started: the runs learn it, the listeners hear it, cut-short runs resume. */
    public static void serverStarted(net.minecraft.server.MinecraftServer server) {
        PregenRuns.serverStarted(server);
    }

    /** The server is stopping: the run ends (to resume after a restart), the listeners hear it. */
    public static void serverStopping() {
        PregenRuns.serverStopping();
    }

    /** Declares a mod's mixin as compatible with the pregen. */
    public static void declareCompatibleMixin(String mixinClassName, String modId) {
        WorldgenCompat.declareCompatibleMixin(mixinClassName, modId);
    }

    /** Declares that a mod needs Minecraft's own terrain path, with the reason. */
    public static void requireMinecraftTerrain(String modId, String reason) {
        WorldgenCompat.requireMinecraftTerrain(modId, reason);
    }
}
