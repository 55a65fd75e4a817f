package com.example.pregen.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** MinecraftServer internals the pregen driver needs: the dimension map, the executor and the storage access. */
@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {

    /**
     * This is the server's own dimension map, keyed by level key.
     */
    @Accessor("levels")
    Map<net.minecraft.resources.ResourceKey<Level>, ServerLevel> pregen$getLevels();

    /**
     * This is the server's main-thread executor.
     */
    @Accessor("executor")
    Executor pregen$getExecutor();

    /** The server's level-storage access. */
    @Accessor("storageSource")
    net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess pregen$getStorageSource();
}
