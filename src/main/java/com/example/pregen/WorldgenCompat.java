package com.example.pregen;

import com.example.pregen.mixin.PregenMixinPlugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

/**
 * Which terrain speed-ups may run next to the other mods. A speed-up is off once any mod requires
 * Minecraft's own terrain, or when a mixin config that was not declared compatible targets one of
 * the Minecraft classes the speed-up replaces.
 */
public final class WorldgenCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("ultrafastpregen");
    private static final String GEN = "net.minecraft.world.level.levelgen.";

    /** Declared compatible: mixin config names, or mixin class names (matched by their config's package). */
    private static final Set<String> compatible = ConcurrentHashMap.newKeySet();
    /** Mod id to the reason it needs Minecraft's own terrain. */
    static final Map<String, String> minecraftTerrain = new ConcurrentHashMap<>();
    /** Classes targeted by undeclared foreign mixin configs, with those configs' names; built on first use. */
    private static volatile Map<String, String> foreignTargets;
    private static final Set<String> reported = ConcurrentHashMap.newKeySet();

    private WorldgenCompat() { }

    public static void declareCompatibleMixin(String config, String modId) {
        compatible.add(config);
        foreignTargets = null;
        LOGGER.info("{} declares mixin {} compatible with the terrain speed-ups", modId, config);
    }

    public static void requireMinecraftTerrain(String modId, String reason) {
        minecraftTerrain.put(modId, reason);
        LOGGER.info("{} requires Minecraft's own terrain: {}. The terrain speed-ups are off", modId, reason);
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

    /** parallel_features=auto: false when a BCLib-based mod keeps state in feature placement. */
    public static boolean parallelFeaturesAllowed() {
        return foreignTargets().values().stream().noneMatch(config -> config.contains("bclib"));
    }

    private static boolean allowed(String speedUp, String... targets) {
        if (!minecraftTerrain.isEmpty()) return false;
        Map<String, String> foreign = foreignTargets();
        for (String target : targets) {
            String config = foreign.get(target);
            if (config != null) {
                if (reported.add(speedUp))
                    LOGGER.info("The {} is off: mixin config {} changes {} (a mod can declare it compatible)",
                            speedUp, config, target);
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> foreignTargets() {
        Map<String, String> targets = foreignTargets;
        if (targets != null) return targets;
        targets = new ConcurrentHashMap<>();
        if (PregenMixinPlugin.loaded) try {
            for (Config config : Mixins.getConfigs()) {
                String name = config.getName();
                String mixinPackage = config.getConfig().getMixinPackage();
                if (name.startsWith("ultrafastpregen.") || compatible.contains(name)
                        || !mixinPackage.isEmpty() && compatible.stream().anyMatch(declared -> declared.startsWith(mixinPackage))) continue;
                for (String target : new HashSet<>(config.getConfig().getTargets()))
                    targets.putIfAbsent(target.replace('/', '.'), name);
            }
        } catch (RuntimeException | LinkageError unreadable) {
            LOGGER.warn("Could not read the other mods' mixin configs", unreadable);
        }
        return foreignTargets = targets;
    }
}
