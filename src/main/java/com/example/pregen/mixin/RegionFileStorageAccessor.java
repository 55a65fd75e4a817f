package com.example.pregen.mixin;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The server's region storage, so chunk frames are written through its own open region files. */
@Mixin(RegionFileStorage.class)
public interface RegionFileStorageAccessor {

    /** The region file holding the chunk, opened (or created) and cached by the storage. */
    @Invoker("getRegionFile")
    RegionFile pregen$getRegionFile(ChunkPos pos) throws IOException;

    /** The folder of the storage's r.X.Z.mca files. */
    @Accessor("folder")
    Path pregen$getFolder();
}
