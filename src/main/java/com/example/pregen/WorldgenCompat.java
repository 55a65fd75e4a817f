/*
 * Decides whether each terrain speed-up may run, from what other mods declare at any time. A mod
 * that requires Minecraft's terrain turns off every check except the parallel-features one. Mixin
 * configs can be declared compatible. Each check lists the Minecraft classes its speed-up replaces
 * and asks Mixin which configs were applied to them; the answer for each class is cached until a
 * new declaration clears the cache. A refused speed-up is logged once, by name.
 */
package com.example.pregen;

import com.example.pregen.mixin.PregenMixinPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Which terrain speed-ups may run next to the other mods. A speed-up is off once any mod requires
 * Minecraft's own terrain, or when a mixin config that was not declared compatible targets one of
 * the Minecraft classes the speed-up replaces.
 */
public final class WorldgenCompat {
    private static final String GEN = "net.minecraft.world.level.levelgen.";

    /** Declared compatible: mixin config names, or mixin class names (matched by their config's package). */
    private static final Set<String> compatible = ConcurrentHashMap.newKeySet();
    /** Mod id to the reason it needs Minecraft's own terrain. */
    static final Map<String, String> minecraftTerrain = new ConcurrentHashMap<>();
    /** Per target class, the undeclared foreign mixin configs Mixin applied to it; each class is asked on first use. */
    private static volatile Map<String, List<String>> foreignTargets = new ConcurrentHashMap<>();
    /**
     * Names of speed-ups already logged as off, so each one is logged once however often it is
     * asked.
     */
    private static final Set<String> reported = ConcurrentHashMap.newKeySet();

    private WorldgenCompat() { }

    public static void declareCompatibleMixin(String config, String modId) {
        compatible.add(config);
        // A new declaration can change any cached answer, so the cache becomes an empty map; the
        // field is volatile so other threads see the new map.
        foreignTargets = new ConcurrentHashMap<>();
        PreGenMod.LOGGER.info("[PreGen] {} declares mixin {} compatible with the terrain speed-ups", modId, config);
    }

    public static void requireMinecraftTerrain(String modId, String reason) {
        // Any entry turns off every check that goes through allowed, whatever the mixins are.
        minecraftTerrain.put(modId, reason);
        PreGenMod.LOGGER.info("[PreGen] {} requires Minecraft's own terrain: {}. The terrain speed-ups are off", modId, reason);
    }

    public static boolean fastNoiseFillAllowed() {
        return allowed("fast noise fill", GEN + "NoiseBasedChunkGenerator", GEN + "NoiseChunk",
                GEN + "Beardifier", GEN + "Aquifer$NoiseBasedAquifer");
    }

    public static boolean aquiferOptimizationAllowed() {
        return allowed("aquifer shortcut", GEN + "Aquifer$NoiseBasedAquifer");
    }

    public static boolean noiseChunkWrapAllowed() {
        return allowed("density wrapping memo", GEN + "NoiseChunk", GEN + "DensityFunctions$HolderHolder",
                GEN + "DensityFunctions$Spline", GEN + "DensityFunctions$Spline$Coordinate",
                GEN + "DensityFunction$1RecursiveVisitor");
    }

    public static boolean surfaceShortcutsAllowed() {
        return allowed("surface shortcuts", GEN + "SurfaceSystem", GEN + "SurfaceRules$Context",
                GEN + "SurfaceRules$SequenceRuleSource", GEN + "SurfaceRules$TestRuleSource",
                "net.minecraft.world.level.biome.BiomeManager");
    }

    public static boolean paletteGrowthAllowed() {
        return allowed("palette growth", "net.minecraft.world.level.chunk.PalettedContainer",
                "net.minecraft.world.level.chunk.PalettedContainer$Data");
    }

    public static boolean blockBitsAllowed() {
        return allowed("raw section writes", "net.minecraft.world.level.chunk.PalettedContainer",
                "net.minecraft.world.level.chunk.LevelChunkSection");
    }

    public static boolean oreHeightsAllowed() {
        return allowed("ore heights", GEN + "feature.OreFeature");
    }

    public static boolean parallelLightAllowed() {
        return allowed("parallel light", "net.minecraft.server.level.ThreadedLevelLightEngine",
                "net.minecraft.world.level.lighting.LevelLightEngine", "net.minecraft.world.level.lighting.LightEngine");
    }

    /** terrain_pipeline=auto: the fused terrain path, unless another mod changes the noise generator. */
    public static boolean fusedTerrainAllowed() {
        return allowed("fused terrain pipeline", GEN + "NoiseBasedChunkGenerator");
    }

    /**
     * parallel_features=auto: false when a BCLib-based mod keeps state in feature placement (the
     * generator that places the features, and the region they are placed in).
     */
    public static boolean parallelFeaturesAllowed() {
        // Unlike the other checks, it ignores minecraftTerrain and logs nothing; it rejects only a
        // config whose name contains the lowercase marker text.
        return Stream.of("net.minecraft.world.level.chunk.ChunkGenerator", "net.minecraft.server.level.WorldGenRegion")
                .flatMap(target -> foreignConfigs(target).stream()).noneMatch(config -> config.contains("bclib"));
    }

    private static boolean allowed(String speedUp, String... targets) {
        // A mod that requires Minecraft's terrain decides the answer before any mixin is looked
        // at.
        if (!minecraftTerrain.isEmpty()) return false;
        for (String target : targets) {
            List<String> configs = foreignConfigs(target);
            if (!configs.isEmpty()) {
                // Logs only the first foreign config and target found, and only the first time
                // this speed-up is refused; the answer is false every time.
                if (reported.add(speedUp))
                    PreGenMod.LOGGER.info("[PreGen] The {} is off: mixin config {} changes {} (a mod can declare it compatible)",
                            speedUp, configs.get(0), target);
                return false;
            }
        }
        return true;
    }

    /**
     * The configs of the mixins Mixin applied to the target, less ours and those declared compatible.
     * Mixin's own config set cannot tell: it drops each config as it selects it, before any world is made.
     */
    private static List<String> foreignConfigs(String target) {
        // computeIfAbsent asks Mixin once per target class, in whichever map the field held at the
        // call; a later declaration installs a new map for the next calls.
        return foreignTargets.computeIfAbsent(target, name -> {
            List<String> configs = new ArrayList<>();
            // Without the plugin loaded, the list stays empty and the target counts as untouched;
            // that empty answer stays cached until the next declaration.
            if (PregenMixinPlugin.loaded) try {
                for (IMixinInfo mixin : Mixins.getMixinsForClass(name)) {
                    IMixinConfig config = mixin.getConfig();
                    String configName = config.getName();
                    String mixinPackage = config.getMixinPackage();
                    // Our own configs are skipped by their name prefix. A declared name that
                    // starts with a config's mixin package covers the whole config, such as a
                    // declared mixin class in that package. An empty package is left out, because
                    // every string starts with it.
                    if (configName.startsWith("ultrafastpregen.") || compatible.contains(configName)
                            || !mixinPackage.isEmpty() && compatible.stream().anyMatch(declared -> declared.startsWith(mixinPackage))) continue;
                    configs.add(configName);
                }
            } catch (RuntimeException | LinkageError unreadable) {
                PreGenMod.LOGGER.warn("[PreGen] Could not read the other mods' mixins in {}", name, unreadable);
            }
            return configs;
        });
    }
}
