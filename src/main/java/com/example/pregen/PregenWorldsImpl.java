/*
 * Connects the pregeneration API to a running Minecraft server: it finds worlds and their folders,
 * fingerprints each dimension's generator settings and sampled terrain, opens and closes extra
 * levels that reuse another dimension's generator, reads and writes stored chunk or entity data,
 * and registers chat commands. Every server lookup goes through PregenRuns.server, and work that
 * touches server state is moved onto the server thread by onServer. The separate set links
 * openSeparateWorld, closeSeparateWorld and facts, so that extra levels never enter the
 * fingerprint. Commands must be added before registerCommands runs, because registration walks the
 * map as it stands at that moment.
 */
package com.example.pregen;

import com.example.pregen.mixin.EntityStorageAccessor;
import com.example.pregen.mixin.MinecraftServerAccessor;
import com.example.pregen.mixin.PersistentEntitySectionManagerAccessor;
import com.example.pregen.mixin.ServerLevelAccessor;
import com.example.pregen.mixin.SimpleRegionStorageAccessor;
import com.google.gson.JsonElement;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.serialization.JsonOps;

import io.github.sytanor.ultrafastpregen.api.PregenWorlds;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.DerivedLevelData;
import net.minecraft.world.level.storage.LevelResource;

final class PregenWorldsImpl implements PregenWorlds {

    /**
     * The only instance, since the constructor is private.
     */
    static final PregenWorldsImpl INSTANCE = new PregenWorldsImpl();

    /**
     * Handlers by command name. A second addCommand with the same name replaces the first, and the
     * concurrent map lets commands be added from any thread.
     */
    private final Map<String, CommandHandler> commands = new ConcurrentHashMap<>();
    /**
     * Ids of levels opened by openSeparateWorld; facts skips them, and closeSeparateWorld removes
     * them.
     */
    private final Set<String> separate = ConcurrentHashMap.newKeySet();

    private PregenWorldsImpl() {
    }

    /**
     * Throws instead of returning null, so callers that need the server fail at once with
     * IllegalStateException when none is set.
     */
    private static MinecraftServer server() {
        MinecraftServer server = PregenRuns.server;
        if (server == null) {
            throw new IllegalStateException("No server is running.");
        }
        return server;
    }

    private static ServerLevel level(String dimension) {
        ServerLevel level = PregenRuns.level(server(), dimension);
        if (level == null) {
            throw new IllegalArgumentException("Dimension " + dimension + " is not loaded.");
        }
        return level;
    }

    /**
     * If the caller is already on the server thread, the action runs directly, because joining a
     * task submitted to its own thread would block forever. From any other thread it is submitted
     * and the caller blocks until it ends, and failures arrive wrapped in CompletionException.
     */
    private static <T> T onServer(Supplier<T> action) {
        MinecraftServer server = server();
        return server.isSameThread() ? action.get() : server.submit(action).join();
    }

    @Override
    public boolean serverRunning() {
        MinecraftServer server = PregenRuns.server;
        // Unlike server(), this never throws: no server gives false, and so does a server that is
        // set but no longer running.
        return server != null && server.isRunning();
    }

    @Override
    public Path worldFolder() {
        return server().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
    }

    @Override
    public Path serverFolder() {
        return server().getServerDirectory().toAbsolutePath().normalize();
    }

    @Override
    public List<String> dimensions() {
        List<String> ids = new ArrayList<>();
        for (ServerLevel level : PregenRuns.levels(server())) {
            ids.add(Mc.id(level.dimension()));
        }
        return ids;
    }

    @Override
    public Path dimensionFolder(String dimension) {
        ResourceKey<Level> key = Mc.dimension(dimension);
        // The path is built from the world folder, so the dimension does not have to be loaded,
        // but a server must be running.
        return DimensionType.getStorageFolder(key, worldFolder()).toAbsolutePath().normalize();
    }

    @Override
    public PregenWorlds.ServerFacts facts() {
        MinecraftServer server = server();
        // A TreeMap keeps dimension ids sorted, so the facts come out in the same order whatever
        // order the levels are iterated in.
        Map<String, PregenWorlds.DimensionFacts> dimensions = new TreeMap<>();
        // RegistryOps lets registry entries inside the generator encode as their ids.
        var ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        for (ServerLevel level : PregenRuns.levels(server)) {
            String id = Mc.id(level.dimension());
            if (separate.contains(id)) {
                continue;
            }
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            // Digest of the generator's JSON encoding, not of its toString().
            var encoded = ChunkGenerator.CODEC.encodeStart(ops, generator);
            // When encoding fails, the class name is hashed instead, so two unencodable generators
            // of the same class give the same digest.
            String settings = encoded.result().map(JsonElement::toString)
                    .orElse("not encodable: " + generator.getClass().getName());
            // Each dimension gets two digests: one of its settings and one of the terrain actually
            // sampled from them.
            dimensions.put(id, new PregenWorlds.DimensionFacts(sha256(settings), probe(level)));
        }
        // The seed is always the overworld's, even for dimensions that have their own generator.
        return new PregenWorlds.ServerFacts(Mc.versionName(), Mc.dataVersion(),
                server.overworld().getSeed(), PreGenMod.loader,
                // Sorted so that the mod order is deterministic.
                new TreeMap<>(PreGenMod.mods),
                new ArrayList<>(server.getPackRepository().getSelectedIds()), dimensions);
    }

    @Override
    public int dataVersion() {
        return Mc.dataVersion();
    }

    /**
     * Hashes the worldgen output itself, sampled directly from the generator: the base height and
     * the biome at the surface of a grid of columns.
     */
    private static String probe(ServerLevel level) {
        // Each column adds "x,z=height biome;" to this text, and only its SHA-256 is returned.
        StringBuilder out = new StringBuilder();
        try {
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            RandomState random = level.getChunkSource().randomState();
            // An 8x8 grid of columns, 4099 blocks apart.
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 8; j++) {
                    // With i from 0 to 7, x runs from (0-4)*4099+13 = -16383 up to (7-4)*4099+13 =
                    // 12310, and z from -16389 up to 12304.
                    int x = (i - 4) * 4099 + 13;
                    int z = (j - 4) * 4099 + 7;
                    int height = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
                    // The height is clamped into the level's vertical range only for the biome
                    // lookup; the raw height is what gets recorded.
                    int y = Math.max(level.getMinY(), Math.min(height, level.getMaxY()));
                    // QuartPos.fromBlock turns block coordinates into the 4-block biome grid that
                    // getNoiseBiome expects.
                    Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(
                            QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), random.sampler());
                    // A biome with no registry key is written as "?".
                    out.append(x).append(',').append(z).append('=').append(height).append(' ')
                            .append(biome.unwrapKey().map(key -> Mc.id(key)).orElse("?")).append(';');
                }
            }
        } catch (RuntimeException failure) {
            // A failure stops the sampling but still yields a digest of the columns done so far
            // plus the exception class, so a failing dimension still gets a comparable
            // fingerprint.
            out.append("failed: ").append(failure.getClass().getName());
        }
        return sha256(out.toString());
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, which come out as 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible); // SHA-256 is mandatory in the JDK
        }
    }

    @Override
    public int neighborChunks() {
        return InMemoryChunkGrid.PADDING;
    }

    @Override
    public Path separateWorldFolder(String like, String id) {
        // The folder depends only on id, the same as for any dimension.
        return dimensionFolder(id);
    }

    @Override
    public String openSeparateWorld(String like, String id) {
        // The whole open, from the check through the insert into the level map, runs as one task
        // on the server thread.
        return onServer(() -> {
            MinecraftServer server = server();
            ResourceKey<Level> key = Mc.dimension(id);
            // Refuses any id already loaded, including built-in dimensions.
            if (server.getLevel(key) != null) {
                throw new IllegalStateException("The world " + id + " is open.");
            }
            // Uses the dimension type and generator of the world it is like, with the overworld seed.
            ServerLevel basis = level(like);
            MinecraftServerAccessor access = (MinecraftServerAccessor) server;
            var data = server.getWorldData();
            // The new stem shares the basis level's generator instance and dimension type.
            var stem = new LevelStem(basis.dimensionTypeRegistration(), basis.getChunkSource().getGenerator());
            ServerLevel level = Mc.openLevel(server, access.pregen$getExecutor(), access.pregen$getStorageSource(),
                    new DerivedLevelData(data, data.overworldData()), key, stem,
                    data.isDebugWorld(), BiomeManager.obfuscateSeed(server.overworld().getSeed()));
            // Its id is marked separate before the new level joins the server's level map, which
            // keeps it out of facts().
            separate.add(id);
            // Once it is in the level map, server.getLevel and PregenRuns.level can find the new
            // level.
            access.pregen$getLevels().put(key, level);
            PreGenMod.LOGGER.info("[PreGen] Opened the separate world {} for {}", id, like);
            return id;
        });
    }

    @Override
    public void closeSeparateWorld(String id) throws IOException {
        // A Supplier cannot throw a checked IOException, so the failure is returned as the value
        // and thrown again on the calling thread.
        IOException failed = onServer(() -> {
            try {
                ServerLevel level = PregenRuns.level(server(), id);
                if (level == null) {
                    // An id that is not loaded does nothing, but the finally block still clears it
                    // from separate.
                    return null;
                }
                // Removed from the server's levels before it is saved and closed.
                ((MinecraftServerAccessor) server()).pregen$getLevels().remove(level.dimension());
                level.save(null, true, false);
                level.close();
                PreGenMod.LOGGER.info("[PreGen] Closed the separate world {}", id);
                return null;
            } catch (IOException ioFailure) {
                return ioFailure;
            } finally {
                // Runs on every path, so the id is no longer marked separate even if saving or
                // closing fails.
                separate.remove(id);
            }
        });
        if (failed != null) {
            throw failed;
        }
    }

    @Override
    public List<StoredChunk> readChunks(String dimension, long[] chunks) throws IOException {
        WorldChunkIO io = WorldChunkIO.forLevel(level(dimension));
        // Starts every load first, then waits for them in request order.
        Map<Long, CompletableFuture<Optional<CompoundTag>>> loads = new LinkedHashMap<>();
        for (long chunk : chunks) {
            // Two requests for the same chunk leave one entry at its first position, holding the
            // later load.
            loads.put(chunk, io.load(chunk));
        }
        List<StoredChunk> stored = new ArrayList<>();
        for (var load : loads.entrySet()) {
            // join turns any load failure into an IOException, so one failed chunk aborts the
            // whole call.
            Optional<CompoundTag> tag = join(load.getValue());
            if (tag.isEmpty()) {
                continue; // not stored
            }
            // Keeps the position, the encoded tag, its hash and whether the chunk is fully
            // generated.
            stored.add(new StoredChunk(load.getKey(), WorldChunkIO.encode(tag.get()),
                    WorldChunkIO.hash(tag.get()), WorldChunkIO.isFullyGenerated(tag.get())));
        }
        return stored;
    }

    @Override
    public long[] heldChunks(String dimension, long[] chunks) {
        // Blocks the calling thread until the server-side lookup completes.
        return WorldChunkIO.findHeldByServer(level(dimension), new LongArrayList(chunks)).join().toLongArray();
    }

    @Override
    public WriteResult writeChunks(String dimension, Store store, List<ChunkWrite> chunks,
                                   WriteRule rule, boolean dryRun) throws IOException {
        return io(level(dimension), store).writeFrames(chunks, rule, dryRun);
    }

    private static WorldChunkIO io(ServerLevel level, Store store) throws IOException {
        // CHUNKS uses the level's chunk storage; every other store value goes to its entity
        // storage.
        if (store == Store.CHUNKS) {
            return WorldChunkIO.forLevel(level);
        }
        var manager = ((ServerLevelAccessor) level).pregen$getEntityManager();
        var storage = ((PersistentEntitySectionManagerAccessor) manager).pregen$getPermanentStorage();
        // The accessor chain only works on the vanilla EntityStorage, so a replaced storage fails
        // here with an IOException instead of a ClassCastException.
        if (!(storage instanceof EntityStorage entities)) {
            throw new IOException("Another mod replaced the entities storage of "
                    + Mc.id(level.dimension()) + ".");
        }
        return new WorldChunkIO(((SimpleRegionStorageAccessor) ((EntityStorageAccessor) entities)
                .pregen$getSimpleRegionStorage()).pregen$getWorker());
    }

    /** Waits for the future and rethrows its failure as an IOException. */
    static <T> T join(CompletableFuture<T> future) throws IOException {
        try {
            return future.join();
        } catch (CompletionException failure) {
            // Unwraps to the real cause, or keeps the CompletionException if it has none.
            Throwable cause = failure.getCause() != null ? failure.getCause() : failure;
            if (cause instanceof IOException io) {
                throw io;
            }
            // Any other failure is wrapped, keeping its message and cause.
            throw new IOException(cause.getMessage(), cause);
        }
    }

    @Override
    public void addCommand(String name, CommandHandler handler) {
        commands.put(name, handler);
    }

    /** Registers every added command for game masters and the singleplayer owner. */
    void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each name gets two forms: on its own it runs the handler with an empty string, and with
        // text after it the rest of the line goes to the handler as one greedy argument.
        commands.forEach((name, handler) -> dispatcher.register(
                Commands.literal(name)
                        .requires(source -> Mc.gamemaster(source) || PreGenCommand.isSingleplayerOwner(source))
                        .executes(context -> run(handler, "", context.getSource()))
                        .then(Commands.argument("arguments", StringArgumentType.greedyString())
                                .executes(context -> run(handler,
                                        StringArgumentType.getString(context, "arguments"), context.getSource())))));
    }

    private static int run(CommandHandler handler, String arguments, CommandSourceStack source) {
        // The command result is 1 when the handler reports success and 0 otherwise.
        return handler.run(arguments, new Reply(source)) ? 1 : 0;
    }

    private record Reply(CommandSourceStack source) implements CommandReply {

        @Override
        public void tell(String message, boolean toOperators) {
            // Messages are queued onto the server thread, so a handler may reply from any thread.
            source.getServer().execute(() -> source.sendSuccess(() -> Component.literal(message), toOperators));
        }

        @Override
        public void fail(String message) {
            source.getServer().execute(() -> source.sendFailure(Component.literal(message)));
        }

        @Override
        public boolean hasPermission(int level) {
            // Levels at or above Commands.LEVEL_OWNERS need an owner and lower levels need a game
            // master, while the singleplayer owner passes every check.
            return (level >= Commands.LEVEL_OWNERS ? Mc.owner(source) : Mc.gamemaster(source)) || PreGenCommand.isSingleplayerOwner(source);
        }

        @Override
        public String name() {
            return source.getTextName();
        }
    }
}
