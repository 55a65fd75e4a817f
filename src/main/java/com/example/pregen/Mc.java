package com.example.pregen;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/**
 * Thin wrappers around Minecraft calls, kept in one place so that a renamed or
 * reshaped member only has to be changed here.
 */
public final class Mc {
    private Mc() {
    }

    // Chunk coordinates.

    public static int x(ChunkPos pos) {
        // The chunk's x coordinate in chunk units, not block units. z below is the same.
        return pos.x();
    }

    public static int z(ChunkPos pos) {
        return pos.z();
    }

    // Packed chunk positions.

    public static long pack(ChunkPos pos) {
        // pack(pos) and pack(x, z) give the same long for the same coordinates, and unpack
        // reverses either one. So a packed key can stand in for a ChunkPos in sets and maps.
        return pos.pack();
    }

    public static long pack(int chunkX, int chunkZ) {
        return ChunkPos.pack(chunkX, chunkZ);
    }

    public static ChunkPos unpack(long packed) {
        return ChunkPos.unpack(packed);
    }

    // A server boss bar with a fresh random id.

    public static ServerBossEvent bossBar(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        // Each call draws a new random id, so two bars made here are always separate bars and
        // never one shared bar.
        return new ServerBossEvent(java.util.UUID.randomUUID(), name, color, overlay);
    }

    // A difficulty instance for a position, built from the level's difficulty, clock and moon brightness
    // with no inhabited time.
    public static DifficultyInstance regionDifficulty(ServerLevel level, net.minecraft.core.BlockPos pos) {
        // With zero inhabited time, the difficulty does not grow with how long players have spent
        // in the chunk.
        return new DifficultyInstance(level.getDifficulty(), level.getOverworldClockTime(), 0L, level.getMoonBrightness(pos));
    }

    // Opens a ServerLevel with an empty list of custom spawners and no tick time.
    public static ServerLevel openLevel(net.minecraft.server.MinecraftServer server, java.util.concurrent.Executor executor,
                                        net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess storage,
                                        net.minecraft.world.level.storage.ServerLevelData levelData, ResourceKey<Level> key,
                                        net.minecraft.world.level.dimension.LevelStem stem, boolean debug, long seed) {
        // The spawner list is immutable, so nothing can be added to it through this level.
        return new ServerLevel(server, executor, storage, levelData, key, stem, debug, seed, java.util.List.of(), false);
    }

    // Resource keys as string ids, and dimension keys from them.

    public static String id(ResourceKey<?> key) {
        return key.identifier().toString();
    }

    public static ResourceKey<Level> dimension(String id) {
        // Identifier.parse throws on a malformed id. An id with no namespace gets the default
        // "minecraft" namespace.
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
    }

    // Command permission levels.

    public static boolean gamemaster(CommandSourceStack source) {
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source);
    }

    public static boolean owner(CommandSourceStack source) {
        // LEVEL_OWNERS is the higher level, so any source that passes owner also passes
        // gamemaster.
        return Commands.hasPermission(Commands.LEVEL_OWNERS).test(source);
    }

    // Whether a player has the gamemaster command permission.
    public static boolean gamemaster(ServerPlayer player) {
        // This reads the player's own permission set rather than a command source, so it also
        // works outside a command.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    // Reading a stored chunk back with the level's own container factory.

    public static SerializableChunkData parseStored(ServerLevel level, CompoundTag tag) {
        // Parsing with the level's own factory means restored sections get the same container
        // kinds as sections this level creates.
        return SerializableChunkData.parse(level, level.palettedContainerFactory(), tag);
    }

    // A ProtoChunk using the level's own container factory and no blending data.
    public static ProtoChunk newProtoChunk(ServerLevel level, ChunkPos pos, LevelHeightAccessor heights) {
        // The null last argument is the blending data.
        return new ProtoChunk(pos, UpgradeData.EMPTY, heights, level.palettedContainerFactory(), null);
    }

    // The block-state codec a section is saved and restored by. The strategy is built once; the default
    // state is air.
    private static final net.minecraft.world.level.chunk.Strategy<net.minecraft.world.level.block.state.BlockState> SECTION_STATES =
            net.minecraft.world.level.chunk.Strategy.createForBlockStates(net.minecraft.world.level.block.Block.BLOCK_STATE_REGISTRY);

    public static com.mojang.serialization.Codec<net.minecraft.world.level.chunk.PalettedContainer<net.minecraft.world.level.block.state.BlockState>> blockStatesCodec() {
        // The strategy and air default match emptyBlockStates. Change them together.
        return net.minecraft.world.level.chunk.PalettedContainer.codecRW(
                net.minecraft.world.level.block.state.BlockState.CODEC, SECTION_STATES,
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
    }

    public static net.minecraft.world.level.chunk.PalettedContainer<net.minecraft.world.level.block.state.BlockState> emptyBlockStates() {
        // Every call returns a new container, so a caller can fill it without touching any other
        // section.
        return new net.minecraft.world.level.chunk.PalettedContainer<>(
                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), SECTION_STATES);
    }

    // Whether the player owns this singleplayer world.
    public static boolean singleplayerOwner(net.minecraft.server.MinecraftServer server, ServerPlayer player) {
        return server.isSingleplayerOwner(player.nameAndId());
    }

    // The world spawn position.
    public static net.minecraft.core.BlockPos spawn(ServerLevel level) {
        return level.getRespawnData().pos();
    }

    // The Minecraft version this jar runs on: its name and its data version.
    public static String versionName() {
        return SharedConstants.getCurrentVersion().name();
    }

    public static int dataVersion() {
        // This is the integer data version, not the version name. It is the number to compare a
        // stored chunk's data version against.
        return SharedConstants.getCurrentVersion().dataVersion().version();
    }

    // Loads a chunk's stored entities and adds them to the level as world-generation entities; load
    // problems are reported to the log.
    public static void addGeneratedEntities(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.chunk.ChunkAccess chunk, java.util.List<net.minecraft.nbt.CompoundTag> entities) {
        // Problems are collected while entities load and are written to the log when this block
        // closes the collector.
        try (net.minecraft.util.ProblemReporter.ScopedCollector problems =
                new net.minecraft.util.ProblemReporter.ScopedCollector(chunk.problemPath(), PreGenMod.LOGGER)) {
            level.addWorldGenChunkEntities(net.minecraft.world.entity.EntityType.loadEntitiesRecursive(
                    net.minecraft.world.level.storage.TagValueInput.create(problems, level.registryAccess(), entities),
                    level, net.minecraft.world.entity.EntitySpawnReason.LOAD));
        }
    }
}
