// Stand-in for Minecraft's dedicated server start (plain behaviour, not the real game): it plays the dedicated server's part for this mod.
package net.minecraft.server.dedicated;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Starts a server in the game folder given as the argument (default "run") with this mod loaded,
 * then runs every line of standard input as a console command; "stop" saves and exits.
 */
public final class DedicatedServerExample {
    private static final String MOD_ID = "ultrafastpregen";
    private static final String MOD_CLASS = "com.example.pregen.forge.ForgeEntrypoint";
    private static final long SEED = 20261214L;

    private final MinecraftServer server;
    /** The replies not yet returned: a command's own, and those a job it started gave later. */
    private final List<String> replies = Collections.synchronizedList(new ArrayList<>());

    private DedicatedServerExample(MinecraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        DedicatedServerExample host = start(Path.of(args.length > 0 ? args[0] : "run"));
        System.out.println("Ready: type commands (without /), \"stop\" to save and exit.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) host.command(line.trim());
        }
        host.stop();
        System.exit(0);
    }

    /** Prepares the folder, loads the mod as Forge does, starts the server and posts the start events. */
    public static DedicatedServerExample start(Path gameFolder) throws Exception {
        Files.createDirectories(gameFolder);
        FMLPaths.setGameDirectory(gameFolder.toAbsolutePath());
        Class<?> entry = Class.forName(MOD_CLASS);
        ModList.get().add(modInfo(entry));
        if (!MOD_ID.equals(entry.getAnnotation(Mod.class).value())) throw new IllegalStateException(MOD_CLASS + " is not @Mod(" + MOD_ID + ")");
        // Only this one named mod class is looked up and built here, while Forge finds and builds
        // every mod it discovers.
        entry.getDeclaredConstructor().newInstance();

        Map<ResourceKey<Level>, LevelStem> dimensions = new LinkedHashMap<>();
        dimensions.put(dimension("minecraft:overworld"), stem(true, -64, 384));
        dimensions.put(dimension("minecraft:the_nether"), stem(false, 0, 256));
        dimensions.put(dimension("minecraft:the_end"), stem(false, 0, 256));
        MinecraftServer server = new MinecraftServer(gameFolder.toAbsolutePath(), "world", SEED, dimensions);
        ServerLifecycleHooks.setCurrentServer(server);
        DedicatedServerExample host = new DedicatedServerExample(server);
        // The server's own /worldborder, enough to set the border /pregen worldborder covers.
        server.getCommands().getDispatcher().register(Commands.literal("worldborder")
                .then(Commands.literal("center").then(Commands.argument("x", IntegerArgumentType.integer())
                        .then(Commands.argument("z", IntegerArgumentType.integer()).executes(context -> {
                            // Only the center and set subcommands exist here, with whole-number
                            // arguments and changes that apply at once; the game's /worldborder
                            // takes decimal values, can resize over time and has further
                            // subcommands.
                            context.getSource().getLevel().getWorldBorder().setCenter(
                                    IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "z"));
                            context.getSource().sendSuccess(() -> Component.literal("Set the center of the world border"), true);
                            return 1;
                        }))))
                .then(Commands.literal("set").then(Commands.argument("size", IntegerArgumentType.integer(1)).executes(context -> {
                    context.getSource().getLevel().getWorldBorder().setSize(IntegerArgumentType.getInteger(context, "size"));
                    context.getSource().sendSuccess(() -> Component.literal("Set the world border to "
                            + IntegerArgumentType.getInteger(context, "size") + " blocks wide"), true);
                    return 1;
                }))));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                Commands.CommandSelection.DEDICATED, new CommandBuildContext()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return host;
    }

    /** Runs one console command (permission level 4) on the server thread; prints its replies and returns them with those given since the last command. */
    public List<String> command(String line) {
        // This console source stands at the origin; the game's console source stands at the
        // overworld's spawn.
        CommandSourceStack console = new CommandSourceStack(message -> {
            System.out.println(message.getString());
            replies.add(message.getString());
        }, new Vec3(0, 0, 0), server.overworld(), Commands.LEVEL_OWNERS, "Server", server, null);
        server.submit(() -> {
            server.getCommands().performPrefixedCommand(console, line);
            return null;
        }).join();
        // Replies a command queued on the server thread have run by now.
        server.submit(() -> null).join();
        synchronized (replies) {
            List<String> given = new ArrayList<>(replies);
            replies.clear();
            return given;
        }
    }

    public MinecraftServer server() {
        return server;
    }

    /** Posts the stopping event, then saves and stops the server. */
    public void stop() throws IOException {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        ServerLifecycleHooks.setCurrentServer(null);
    }

    private static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
    }

    /** A dimension of the noise generator filling stone, with one biome. */
    private static LevelStem stem(boolean skyLight, int minY, int height) {
        return new LevelStem(new Holder.Direct<>(new DimensionType(skyLight, minY, height)),
                new NoiseBasedChunkGenerator(new BiomeSource(new Holder.Direct<>(new Biome())),
                        new Holder.Direct<>(new NoiseGeneratorSettings(new NoiseSettings(minY, height, 4, 8),
                                Blocks.STONE.defaultBlockState()))));
    }

    /** The mod as its META-INF/mods.toml lists it: id, version, and its [modproperties.ultrafastpregen] strings. */
    private static IModInfo modInfo(Class<?> entry) throws IOException {
        String toml;
        try (InputStream in = DedicatedServerExample.class.getResourceAsStream("/META-INF/mods.toml")) {
            toml = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher version = Pattern.compile("(?m)^version\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        String listed = version.find() ? version.group(1) : "unknown";
        // Forge fills ${file.jarVersion} from the mod jar's manifest.
        String modVersion = !listed.equals("${file.jarVersion}") ? listed
                : entry.getPackage().getImplementationVersion() != null ? entry.getPackage().getImplementationVersion() : "unknown";
        Map<String, Object> properties = new LinkedHashMap<>();
        int section = toml.indexOf("[modproperties." + MOD_ID + "]");
        if (section >= 0) {
            // Only quoted string values in this one section are read here, while Forge's TOML
            // parsing also keeps the other value types a property table can hold.
            Matcher property = Pattern.compile("(?m)^(\\w+)\\s*=\\s*\"([^\"]*)\"").matcher(toml);
            property.region(section, toml.indexOf("\n[", section + 1) < 0 ? toml.length() : toml.indexOf("\n[", section + 1));
            while (property.find()) properties.put(property.group(1), property.group(2));
        }
        return new IModInfo() {
            @Override
            public String getModId() {
                return MOD_ID;
            }

            @Override
            public String getVersion() {
                return modVersion;
            }

            @Override
            public Map<String, Object> getModProperties() {
                return properties;
            }
        };
    }
}
