// Stand-in for Minecraft's ServerLevel (plain behaviour, not the real game).
package net.minecraft.server.level;

import com.example.pregen.mixin.ServerLevelAccessor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;

/**
 * One dimension of the server: its dimension type, chunk source and storage folder, entities,
 * spawn, world border, difficulty and clock, all plain stored values.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final float[] MOON_BRIGHTNESS = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionType;
    private final ServerChunkCache chunkSource;
    private final PersistentEntitySectionManager<Entity> entityManager;
    private final EntityStorage entityStorage;
    private final PalettedContainerFactory palettedContainerFactory;
    private final WorldBorder worldBorder = new WorldBorder();
    private volatile RespawnData respawnData = new RespawnData(new BlockPos(0, 64, 0));
    private volatile Difficulty difficulty = Difficulty.NORMAL;
    private volatile long dayTime;

    public ServerLevel(MinecraftServer server, Executor dispatcher, LevelStorageSource.LevelStorageAccess storage,
                       ServerLevelData levelData, ResourceKey<Level> dimension, LevelStem stem, boolean debug,
                       long biomeZoomSeed, List<?> customSpawners, boolean tickTime) {
        this.server = server;
        this.dimension = dimension;
        this.dimensionType = stem.type();
        Path folder = DimensionType.getStorageFolder(dimension, storage.getLevelPath(LevelResource.ROOT));
        this.chunkSource = new ServerChunkCache(this, folder, stem.generator(), dimensionType().hasSkyLight());
        this.entityStorage = new EntityStorage(new SimpleRegionStorage(folder.resolve("entities")));
        this.entityManager = new PersistentEntitySectionManager<>(entityStorage);
        this.palettedContainerFactory = PalettedContainerFactory.create(
                stem.generator().getBiomeSource().getNoiseBiome(0, 0, 0, chunkSource.randomState().sampler()));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType.value();
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    @Override
    public int getMinY() {
        return dimensionType().minY();
    }

    @Override
    public int getHeight() {
        return dimensionType().height();
    }

    /** The world's seed. */
    public long getSeed() {
        return server.getWorldSeed();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    public StructureManager structureManager() {
        return new StructureManager(this);
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return palettedContainerFactory;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public long getOverworldClockTime() {
        return server.overworld().dayTime;
    }

    /** The moon's brightness in the overworld's moon phase (one phase a day, full on day 0). */
    public float getMoonBrightness(BlockPos pos) {
        return MOON_BRIGHTNESS[(int) Math.floorMod(getOverworldClockTime() / 24000L, 8L)];
    }

    public RespawnData getRespawnData() {
        return respawnData;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public void addWorldGenChunkEntities(Stream<Entity> entities) {
        entities.forEach(entityManager::addNewEntity);
    }

    @Override
    public PersistentEntitySectionManager<Entity> pregen$getEntityManager() {
        return entityManager;
    }

    /** Waits for the chunk and entity saves queued so far to reach the region files. */
    public void save(ProgressListener progress, boolean flush, boolean skipSave) {
        // A save with flush false does nothing here, and a flushing save only waits for queued
        // writes; when skipSave is false the game saves its changed chunks and entities even
        // without flush.
        if (skipSave || !flush) return;
        for (SimpleRegionStorage storage : List.of(chunkSource.chunkMap, entityStorage.pregen$getSimpleRegionStorage())) {
            // A store is two tasks in a row on the worker, so two rounds drain it.
            storage.pregen$getWorker().pregen$submitTask(() -> null).join();
            storage.pregen$getWorker().pregen$submitTask(() -> null).join();
        }
    }

    /** Writes what is still queued and closes the region files and the light thread. */
    public void close() throws IOException {
        chunkSource.close();
        entityStorage.close();
    }

    /** Where players appear: the world spawn. */
    public record RespawnData(BlockPos pos) {
    }
}
