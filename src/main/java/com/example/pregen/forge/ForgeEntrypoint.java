package com.example.pregen.forge;

import com.example.pregen.PreGenCommand;
import com.example.pregen.PreGenMod;
import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.fml.common.Mod;

/**
 * The Forge entry point. It resolves Forge at runtime by reflection, so one class serves every Forge version the
 * mod knows.
 */
@Mod("ultrafastpregen")
public final class ForgeEntrypoint {

    /**
     * Every Forge class is looked up by this prefix at runtime, so nothing here links against one
     * Forge version at compile time.
     */
    private static final String FORGE = "net.minecraftforge.";

    public ForgeEntrypoint() {
        try {
            // A TreeMap keeps the mod ids sorted, so the map handed to PreGenMod.platform lists
            // mods in id order.
            Map<String, String> versions = new TreeMap<>();
            Class<?> modInfo = Class.forName(FORGE + "forgespi.language.IModInfo");
            Method getModId = modInfo.getMethod("getModId");
            Method getVersion = modInfo.getMethod("getVersion");
            Method getModProperties = modInfo.getMethod("getModProperties");
            // The first pass only collects versions, because init needs this mod's own version
            // before anything else runs.
            for (Object mod : mods()) {
                String id = (String) getModId.invoke(mod);
                versions.put(id, String.valueOf(getVersion.invoke(mod)));
            }
            // If the list has no mod with id "ultrafastpregen", the version passed on is
            // "unknown".
            PreGenMod.init(configDirectory(), versions.getOrDefault("ultrafastpregen", "unknown"));
            // Compatibility declarations are read only after init has run. A second walk over the
            // mod list is needed for that.
            for (Object mod : mods()) {
                // A property map that is not a Map fails the cast. That failure is caught below
                // like any other.
                readCompatibility((String) getModId.invoke(mod), (Map<?, ?>) getModProperties.invoke(mod));
            }
            PreGenMod.platform("forge", versions);
            prepareFeatureListsBeforeRuns();
            onRegisterCommands();
            onServerStartedAndStopping();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            throw new IllegalStateException("Ultra Fast Pregen does not know this version of Forge (" + failure + ")",
                    failure);
        }
    }

    /**
     * Before each run, validates the chunk generator of every level of the running server so its feature lists are
     * ready. A failure is logged and the run goes on.
     */
    private static void prepareFeatureListsBeforeRuns() {
        // Failures here are only logged, so command registration below still happens.
        try {
            Method currentServer = Class.forName(FORGE + "server.ServerLifecycleHooks")
                    .getMethod("getCurrentServer");
            // The listener is added once, and onStart then runs at the start of every run.
            io.github.sytanor.ultrafastpregen.api.UltraFastPregenApi.get().addListener(new io.github.sytanor.ultrafastpregen.api.PregenListener() {
                @Override
                public void onStart(io.github.sytanor.ultrafastpregen.api.PregenStatus status) {
                    try {
                        // The getter is static, so it is invoked on null. When no server is
                        // running, the run starts without validation.
                        if (!(currentServer.invoke(null) instanceof net.minecraft.server.MinecraftServer server)) {
                            return;
                        }
                        // The levels are copied into a list first, so validation walks a fixed
                        // set.
                        java.util.List<net.minecraft.server.level.ServerLevel> worlds = new java.util.ArrayList<>();
                        server.getAllLevels().forEach(worlds::add);
                        for (net.minecraft.server.level.ServerLevel world : worlds) {
                            world.getChunkSource().getGenerator().validate();
                        }
                    } catch (ReflectiveOperationException | RuntimeException failure) {
                        PreGenMod.LOGGER.warn("[PreGen] Could not prepare the feature lists before this run ({}).",
                                failure.toString());
                    }
                }
            });
        } catch (ReflectiveOperationException | RuntimeException failure) {
            PreGenMod.LOGGER.warn("[PreGen] Could not prepare feature lists on this version of Forge ({}).",
                    failure.toString());
        }
    }

    /** Forge's config directory, found by name. */
    private static Path configDirectory() throws ReflectiveOperationException {
        Class<?> fmlPaths = Class.forName(FORGE + "fml.loading.FMLPaths");
        Object configDir = fmlPaths.getField("CONFIGDIR").get(null);
        return (Path) fmlPaths.getMethod("get").invoke(configDir);
    }

    /** Every loaded mod, whether {@code getMods()} is static or has to be asked of {@code ModList.get()}. */
    private static List<?> mods() throws ReflectiveOperationException {
        Class<?> modList = Class.forName(FORGE + "fml.ModList");
        Method getMods = modList.getMethod("getMods");
        // The owner is null when getMods is static, otherwise it is the ModList instance.
        Object target = java.lang.reflect.Modifier.isStatic(getMods.getModifiers())
                ? null : modList.getMethod("get").invoke(null);
        return (List<?>) getMods.invoke(target);
    }

    /**
     * Registers {@code /pregen}: on the command event's own bus when it has one, otherwise on the game's event bus.
     */
    private static void onRegisterCommands() throws ReflectiveOperationException {
        Class<?> event = Class.forName(FORGE + "event.RegisterCommandsEvent");
        Method getDispatcher = event.getMethod("getDispatcher");
        Method getBuildContext = event.getMethod("getBuildContext");
        Method getCommandSelection = event.getMethod("getCommandSelection");
        Consumer<Object> listener = fired -> {
            try {
                @SuppressWarnings("unchecked")
                CommandDispatcher<CommandSourceStack> dispatcher = (CommandDispatcher<CommandSourceStack>)
                        getDispatcher.invoke(fired);
                PreGenCommand.register(dispatcher,
                        (net.minecraft.commands.CommandBuildContext) getBuildContext.invoke(fired),
                        (Commands.CommandSelection) getCommandSelection.invoke(fired));
            } catch (ReflectiveOperationException failure) {
                // A Consumer cannot throw checked exceptions, so a reflective failure is rethrown
                // unchecked.
                throw new IllegalStateException("Ultra Fast Pregen could not register /pregen", failure);
            }
        };
        listen(event, listener);
    }

    /** The server's start and stop reach PreGenMod, registered like the command event. */
    private static void onServerStartedAndStopping() throws ReflectiveOperationException {
        Class<?> started = Class.forName(FORGE + "event.server.ServerStartedEvent");
        Method getServer = started.getMethod("getServer");
        listen(started, fired -> {
            try {
                PreGenMod.serverStarted((net.minecraft.server.MinecraftServer) getServer.invoke(fired));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Ultra Fast Pregen could not read the started server", failure);
            }
        });
        listen(Class.forName(FORGE + "event.server.ServerStoppingEvent"), fired -> PreGenMod.serverStopping());
    }

    /** Adds the listener on the event's own bus when it has one, otherwise on the game's event bus. */
    private static void listen(Class<?> event, Consumer<Object> listener) throws ReflectiveOperationException {
        // A static BUS field on the event class marks a version where the event has its own bus.
        java.lang.reflect.Field ownBus = null;
        try {
            ownBus = event.getField("BUS");
        } catch (NoSuchFieldException absent) {
            // Posted on the game's own event bus.
        }
        if (ownBus != null) {
            Class<?> eventBusClass = Class.forName(FORGE + "eventbus.api.bus.EventBus");
            // BUS is static, so get(null) reads it.
            eventBusClass.getMethod("addListener", Consumer.class)
                    .invoke(ownBus.get(null), listener);
        } else {
            Object gameBus = Class.forName(FORGE + "common.MinecraftForge").getField("EVENT_BUS").get(null);
            Class<?> priorityClass = Class.forName(FORGE + "eventbus.api.EventPriority");
            Object normal = priorityClass.getField("NORMAL").get(null);
            // The event class is passed explicitly because a Consumer<Object> carries no event
            // type. Cancelled events are not received.
            Class.forName(FORGE + "eventbus.api.IEventBus")
                    .getMethod("addListener", priorityClass, boolean.class, Class.class, Consumer.class)
                    .invoke(gameBus, normal, false, event, listener);
        }
    }

    /**
     * Reads what a mod declares about this one in its mod properties: mixins it vouches for and a reason it needs
     * Minecraft's own terrain. A mod without properties declares nothing.
     */
    @SuppressWarnings("unchecked")
    private static void readCompatibility(String modId, Map<?, ?> properties) {
        if (properties == null) {
            return;
        }
        // A value that is not a list is ignored, and so is any list entry that is not a string.
        if (properties.get("ultrafastpregen_compatible_mixins") instanceof List<?> mixins) {
            for (Object config : mixins) {
                if (config instanceof String file) {
                    PreGenMod.declareCompatibleMixin(file, modId);
                }
            }
        }
        // The key is "ultrafastpregen_minecraft_terrain". Only a string value counts as a reason.
        if (properties.get("ultrafastpregen" + '_' + "minecraft_terrain") instanceof String reason) {
            PreGenMod.requireMinecraftTerrain(modId, reason);
        }
    }
}
