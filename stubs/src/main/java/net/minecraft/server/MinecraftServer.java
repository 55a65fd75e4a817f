// Stand-in for Minecraft's MinecraftServer (plain behaviour, not the real game).
package net.minecraft.server;

import com.example.pregen.mixin.MinecraftServerAccessor;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WorldData;

/**
 * A server: its folder, its world folder and levels, its own server thread that runs submitted
 * tasks in order, its commands, players and packs. The console replies on standard output.
 */
public class MinecraftServer implements MinecraftServerAccessor, CommandSource {
    private final Path serverDirectory;
    private final long worldSeed;
    private final LevelStorageSource.LevelStorageAccess storageSource;
    private final WorldData worldData;
    private final Map<ResourceKey<Level>, ServerLevel> levels = Collections.synchronizedMap(new LinkedHashMap<>());
    private final ExecutorService executor;
    private volatile Thread serverThread;
    private volatile boolean running = true;
    private volatile boolean stopped;
    private final Commands commands = new Commands();
    private final PlayerList playerList = new PlayerList();
    private final PackRepository packRepository = new PackRepository();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private volatile NameAndId singleplayerProfile;

    /**
     * A running server in serverDirectory with its world in serverDirectory/levelName and one
     * level per stem, in the order given; "minecraft:overworld" is the overworld.
     */
    public MinecraftServer(Path serverDirectory, String levelName, long worldSeed,
                           Map<ResourceKey<Level>, LevelStem> dimensions) throws IOException {
        this.serverDirectory = serverDirectory;
        this.worldSeed = worldSeed;
        Path worldFolder = serverDirectory.resolve(levelName);
        Files.createDirectories(worldFolder);
        if (!Files.exists(worldFolder.resolve("level.dat"))) writeLevelDat(worldFolder.resolve("level.dat"), worldSeed);
        this.storageSource = new LevelStorageSource.LevelStorageAccess(worldFolder);
        ServerLevelData overworldData = new ServerLevelData() {
        };
        this.worldData = new WorldData() {
            @Override
            public ServerLevelData overworldData() {
                return overworldData;
            }

            @Override
            public boolean isDebugWorld() {
                return false;
            }
        };
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Server thread");
            serverThread = thread;
            return thread;
        });
        submit(() -> null).join();
        dimensions.forEach((key, stem) -> {
            boolean overworld = isOverworld(key);
            levels.put(key, new ServerLevel(this, executor, storageSource,
                    overworld ? overworldData : new DerivedLevelData(worldData, overworldData), key, stem, false,
                    BiomeManager.obfuscateSeed(worldSeed), List.of(), overworld));
        });
    }

    /** A new world's level.dat: its data version, version name and seed. */
    private static void writeLevelDat(Path file, long seed) throws IOException {
        CompoundTag version = new CompoundTag();
        version.putString("Name", SharedConstants.getCurrentVersion().name());
        CompoundTag settings = new CompoundTag();
        settings.putLong("seed", seed);
        CompoundTag data = new CompoundTag();
        data.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        data.put("Version", version);
        data.put("WorldGenSettings", settings);
        CompoundTag root = new CompoundTag();
        root.put("Data", data);
        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(root, out);
        }
    }

    private static boolean isOverworld(ResourceKey<Level> key) {
        return key.identifier().toString().equals("minecraft:overworld");
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task on the server thread, after the tasks already queued. */
    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        // Always queues, even when called on the server thread, so joining the future there waits
        // forever on the single thread; Minecraft's server runs a task submitted from its own
        // thread at once.
        return CompletableFuture.supplyAsync(task, executor);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** Stops the server: no longer running, every level saved and closed, the server thread ended. */
    public void stopServer() throws IOException {
        running = false;
        IOException failed = submit(() -> {
            IOException failure = null;
            for (ServerLevel level : getAllLevels()) {
                try {
                    level.save(null, true, false);
                    level.close();
                } catch (IOException closing) {
                    failure = closing;
                }
            }
            return failure;
        }).join();
        executor.shutdown();
        try {
            executor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        stopped = true;
        // The last IOException from saving or closing a level is rethrown after shutdown here;
        // Minecraft's stopServer logs such failures instead.
        if (failed != null) throw failed;
    }

    public Path getWorldPath(LevelResource resource) {
        return storageSource.getLevelPath(resource).normalize();
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public long getWorldSeed() {
        return worldSeed;
    }

    public RegistryAccess registryAccess() {
        // Always empty in this stub, unlike Minecraft, which returns the server's full loaded
        // registries.
        return RegistryAccess.EMPTY;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public ServerLevel overworld() {
        synchronized (levels) {
            for (Map.Entry<ResourceKey<Level>, ServerLevel> level : levels.entrySet()) {
                if (isOverworld(level.getKey())) return level.getValue();
            }
        }
        // Throws when no overworld exists, where Minecraft's overworld() just returns null from
        // its level map.
        throw new IllegalStateException("The server has no overworld");
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        synchronized (levels) {
            // Returns a snapshot copy here, whereas Minecraft returns the live values view of its
            // level map.
            return new ArrayList<>(levels.values());
        }
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public PackRepository getPackRepository() {
        return packRepository;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** Whether the player owns this singleplayer world; a dedicated server has no owner. */
    public boolean isSingleplayerOwner(NameAndId player) {
        // singleplayerProfile is never assigned in this class, so this is false for every player,
        // whereas Minecraft's integrated server matches the host's profile.
        return player.equals(singleplayerProfile);
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Goes straight to standard output here; Minecraft's server writes the message through its
        // logger.
        System.out.println(message.getString());
    }

    @Override
    public Map<ResourceKey<Level>, ServerLevel> pregen$getLevels() {
        return levels;
    }

    @Override
    public Executor pregen$getExecutor() {
        return executor;
    }

    @Override
    public LevelStorageSource.LevelStorageAccess pregen$getStorageSource() {
        return storageSource;
    }
}
